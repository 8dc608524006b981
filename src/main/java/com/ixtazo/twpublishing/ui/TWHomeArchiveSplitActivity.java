package com.ixtazo.twpublishing.ui;

import com.ixtazo.twpublishing.ui.to.DSAMainActivity;

/** Tablet home for home style 2, which the shipped settings never reach: the DSAMainActivity home as it is. */
public class TWHomeArchiveSplitActivity extends DSAMainActivity {
}
