package com.ixrofen.unimail.model;

import java.awt.Component;

/**
 * Told when a panel has a new title.
 */
public interface TitleListener {

	void titleChanged(Component panel, String title);
}
