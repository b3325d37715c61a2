/*
 * Callback interface notified when an object is created, deleted or modified.
 */
package jalberex.com.jalberex.utils.patterns;

public interface Observer {

    public void objectCreated(Object object);

    public void objectDeleted(Object object);

    public void objectModified(Object object);
}
