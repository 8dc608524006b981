package com.ixtazo.twpublishing.ui.to;

/** Home for home style 4, which the shipped settings never reach: the DSAMainActivity home as it is. */
public class SideMenuMainActivity extends DSAMainActivity {
}
