/*
 * A fragment that only inflates the fragment_loading layout and has no state or logic of its own;
 * passing false leaves attaching the view to the fragment manager.
 */
package com.obroria.jelly.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.jelly.R;

public class LoadingFragment  extends BaseFragment{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_loading, container, false);
  }



}
