/*
 * Header operations: brand refresh, logo, title, and hiding the bottom area.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderActions
{
	void refreshBrand();

	void showLogo();

	void clearTitle();

	void setTitle(String title);

	void hideBottom();
}
