/*
 * Declares the fields of a DialogFragment: a string list that starts empty, an ArrayAdapter of
 * strings, and an EditText for the user's text.
 */
package com.calvaria.android.mediahouselib.fragment;

import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.ArrayList;

public class MovieNameFilterFragment extends DialogFragment {
    private ArrayList<String> mStrings = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    private EditText mUserText;

}
