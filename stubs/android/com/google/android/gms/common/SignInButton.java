// Stand-in for the sign-in button of a sign-in service's library, which is not served (see
// GoogleSignIn): a plain Button, inflated from layouts, with one look for every size.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
    }
}
