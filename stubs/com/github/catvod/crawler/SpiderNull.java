// Stand-in for the catvod spider SDK (com.github.catvod), which no package registry serves.
package com.github.catvod.crawler;

/**
 * The spider handed out when a real one could not be loaded. Callers recognise it by its class
 * name; it answers every call with the base class's empty defaults.
 */
public class SpiderNull extends Spider {
}
