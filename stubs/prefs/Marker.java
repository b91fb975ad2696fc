// Stand-in for androidx datastore's preferences delegate (internal to datastore-preferences):
// the owner that a preferences file producer is made for.
package prefs;

public class Marker {
}
