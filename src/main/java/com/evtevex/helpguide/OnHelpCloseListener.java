package com.evtevex.helpguide;

/**
 * Интерфейс учавствует в отправке событие к внешнему слушателю
 */

public interface OnHelpCloseListener {
    /**
     * Called from HelpGuide.destroy before its references are cleared.
     */
    void onClose();
}
