package jalberex.com.jalberex.utils.patterns;

/**
 * A source that Observer instances subscribe to and unsubscribe from.
 */
public interface Observable<T> {

    /**
     * Register an observer
     * @param observer
     */
    public void registerObserver(Observer observer);

    /**
     * Remove an observer
     * @param observer
     */
    public void removeObserver(Observer observer);

}
