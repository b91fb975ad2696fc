/*
 * Holds a static set and lock that LazyProvider kind 0 uses when it drops a file path, plus an
 * update handler and a file producer fixed at construction.
 */
package app.datastore;

import java.util.LinkedHashSet;

import app.proxy.MappingFunction;

import kotlin.jvm.functions.Function1;

public final class DataStoreHolder {
   public static final LinkedHashSet listeners = new LinkedHashSet<>();
   public static final Object lock = new Object();
   public final Function1 updateHandler;
   public final LazyProvider fileProducer;

   public DataStoreHolder(LazyProvider fileProducer) {
      MappingFunction handler = new MappingFunction(4);
      this.updateHandler = handler;
      this.fileProducer = fileProducer;
   }
}
