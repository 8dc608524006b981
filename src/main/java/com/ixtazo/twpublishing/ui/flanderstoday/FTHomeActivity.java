package com.ixtazo.twpublishing.ui.flanderstoday;

/** Tablet home for home style 5, which the shipped settings never reach: the FTPhoneHomeActivity home as it is. */
public class FTHomeActivity extends FTPhoneHomeActivity {
}
