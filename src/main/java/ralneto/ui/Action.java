package ralneto.ui;

/**
 * Uživatelská akce.
 * 
 */
public interface Action {

    /**
     * Provede akci.
     */
    public abstract void perform();

}
