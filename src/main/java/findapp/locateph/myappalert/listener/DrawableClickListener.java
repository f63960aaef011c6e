/*
 * Callback that reports which of four sides of a drawable was clicked.
 */
package findapp.locateph.myappalert.listener;

public interface DrawableClickListener
{
    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
