package com.ixrofen.unimail.model;

/**
 * A panel of the main window.
 */
public interface IActionPanel {

	String getHelp();

	void setTitleListener(TitleListener l);

	/** Called when the panel is brought to the front */
	void activate();
}
