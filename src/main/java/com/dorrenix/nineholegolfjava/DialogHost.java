package com.dorrenix.nineholegolfjava;

/**
 * The screen that shows the game's message dialogs (ball travelled, hazards, hole finished).
 */
public interface DialogHost {
    /**
     * softButtons is 1 for an OK button, 2 for Yes/No and 0 for none; nextCommand is the context
     * reported back when a button is pressed.
     */
    void showDialog( String infoText, String nextCommand, int softButtons );
}
