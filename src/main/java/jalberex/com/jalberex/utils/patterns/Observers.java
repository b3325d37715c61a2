/*
 * Keeps observers in a list and passes each create, modify or delete event to all of them in list
 * order.
 */
package jalberex.com.jalberex.utils.patterns;

import java.util.ArrayList;

public class Observers<T extends Observer> extends ArrayList<T> {

    public void notifyObjectCreated(Object object) {
        // An observer that throws stops the rest; editing this list mid-loop throws
        // ConcurrentModificationException.
        for (Observer observer : this) {
            observer.objectCreated(object);
        }
    }

    public void notifyObjectModified(Object object) {
        for (Observer observer : this) {
            observer.objectModified(object);
        }
    }

    public void notifyObjectDeleted(Object object) {
        for (Observer observer : this) {
            observer.objectDeleted(object);
        }
    }
}
