/*
 * Marks a component that can reload its own content through refresh().
 */
package app.listener;

public interface Refreshable{
    public void refresh();
}
