package com.ixtazo.twpublishing.ui;

import com.ixtazo.twpublishing.ui.to.DSAMainActivity;

/** Tablet home for home style 0, which the shipped settings never reach: the DSAMainActivity home as it is. */
public class TWHomeActivity extends DSAMainActivity {
}
