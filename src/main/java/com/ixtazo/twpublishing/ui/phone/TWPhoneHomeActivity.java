package com.ixtazo.twpublishing.ui.phone;

import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;

/** Phone home for home styles other than 3 and 5, which the shipped settings never reach: the FTPhoneHomeActivity home as it is. */
public class TWPhoneHomeActivity extends FTPhoneHomeActivity {
}
