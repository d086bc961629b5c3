package com.pellaTia.apptc20.interfaces;

/**
 * A host activity with a sponsor banner and a menu, which full-screen content hides and shows again.
 */
public interface BannerActivity {

	/**
	 * Both setters apply the given visibility; anything that hides the banner or menu must show it
	 * again.
	 */
	void setSponsorVisibility(int visibility);

	void setDrawerVisibility(int visibility);
}
