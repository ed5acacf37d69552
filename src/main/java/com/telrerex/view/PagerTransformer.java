package com.telrerex.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class PagerTransformer implements TelrerexViewPager.PageTransformer   {    
    private static final float MIN_SCALE = 0.75f;
    
     

    @Override    
    public void transformPage(View view, float position) {    
    	
    	final int pageWidth = view.getWidth(); 
    	  
  	  // position is the page offset in page widths: 0 is the centred page and ±1 are its
  	  // neighbours.
  	  if (position <= -1) { // [-Infinity,-1]  
  	    // This page is way off-screen to the left.  
  	    ViewHelper.setAlpha(view, 0);  
  	  } else if (position <= 0) { // [-1,0]  
  	    // Use the default slide transition when moving to the left page  
  	    ViewHelper.setAlpha(view, 1);  
  	    ViewHelper.setTranslationX(view, 0);  
  	  } else if (position <= 1) { // [0,1]  
  	    // Fade the page out.  
  	    ViewHelper.setAlpha(view, 1 - position);  
  	  
  	    // Counteract the default slide transition  
  	    ViewHelper.setTranslationX(view, pageWidth * -position);  
  	  } else { // (1,+Infinity]  
  	    // This page is way off-screen to the right.  
  	    ViewHelper.setAlpha(view, 0);  
  	  }
    }
}
