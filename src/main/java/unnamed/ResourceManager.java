/*
 * Keeps one ManagedResource per name, creating it on first request and caching it for later calls.
 * The startAll, stopAll, pauseAll and disposeAll methods pass a lifecycle call to each cached
 * resource in turn. disposeAll releases all resources and then empties the cache.
 */
package unnamed;

import java.util.Enumeration;

/**
  Resource manager.
*/
public final class ResourceManager {

  /**
    Resources indexed by name.
  */
  private KeyValueTable cache = new KeyValueTable();
  
  /**
    <p>
    Get resource given name, creating it if it isn't cached yet.
    </p>
  
    @return the resource or null if name is null
  */
  public final ManagedResource acquire(String name, boolean readableByData) {
    
    if(name == null) {
      return null;
    }
    
    ManagedResource result = (ManagedResource)cache.get(name);
    
    // A missing entry is created and stored. readableByData is used only on the call that creates
    // the resource, and later calls with that name ignore it.
    if(result == null) {
      
      result = new ManagedResource(name, readableByData);
      cache.put(name, result);
    }
    
    return result;
  }
  
  public final void disposeAll() {
    
    ManagedResource r;
    
    for(Enumeration e = cache.elements(); e.hasMoreElements();) {
      r = (ManagedResource)e.nextElement();
      r.release();
    }
    
    // The cache is emptied after releasing, so a later acquire builds a new resource instead of
    // returning a released one.
    cache.clear(); 
  }
  
  public final void startAll() {
    
    ManagedResource r;
    
    for(Enumeration e = cache.elements(); e.hasMoreElements();) {
      r = (ManagedResource)e.nextElement();
      r.resume();
    }
  }
  
  public final void stopAll() {

    ManagedResource r;
    
    for(Enumeration e = cache.elements(); e.hasMoreElements();) {
      r = (ManagedResource)e.nextElement();
      r.stop();
    }
  }
  
  public final void pauseAll() {
    
    ManagedResource r;
    
    for(Enumeration e = cache.elements(); e.hasMoreElements();) {
      r = (ManagedResource)e.nextElement();
      r.pause();
    }
  }
}
