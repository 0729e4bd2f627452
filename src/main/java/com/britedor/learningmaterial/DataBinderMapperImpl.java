/*
 * Builds the data-binding object for a view inflated from one of three layouts: download books,
 * main and units. A layout resource id is first mapped to a small internal code, then the view's
 * tag must match that layout's expected tag string before the matching binding class is built.
 * getLayoutId does the reverse lookup, from tag string back to resource id, and
 * convertBrIdToString turns binding ids into names. The two lookup tables sit in nested holder
 * classes, and collectDependencies hands back one further mapper from the base adapters library.
 */
package com.britedor.learningmaterial;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.britedor.learningmaterial.databinding.ActivityDownloadBooksBindingImpl;
import com.britedor.learningmaterial.databinding.ActivityMainBindingImpl;
import com.britedor.learningmaterial.databinding.ActivityUnitsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Codes start at 1 because SparseIntArray.get returns 0 for an absent key, and getDataBinder
   * reads 0 as a layout this mapper does not handle.
   */
  private static final int LAYOUT_ACTIVITYDOWNLOADBOOKS = 1;

  private static final int LAYOUT_ACTIVITYMAIN = 2;

  private static final int LAYOUT_ACTIVITYUNITS = 3;

  /**
   * Keys are R.layout resource ids and values are the codes above, filled once when the class
   * loads; the capacity of 3 matches the three entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_download_books, LAYOUT_ACTIVITYDOWNLOADBOOKS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_units, LAYOUT_ACTIVITYUNITS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example R.layout.activity_main gives 2 and takes the main case, while any other layout
    // id gives 0 and falls through to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag records which layout variant the view came from; a known layout whose root view
      // carries no tag throws before the switch is reached.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDOWNLOADBOOKS: {
          // Only the exact "_0" tag string is accepted; any other tag throws an
          // IllegalArgumentException that quotes what was received.
          if ("layout/activity_download_books_0".equals(tag)) {
            return new ActivityDownloadBooksBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_download_books is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYUNITS: {
          if ("layout/activity_units_0".equals(tag)) {
            return new ActivityUnitsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_units is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup; otherwise the tag is read from the
    // first view alone, and with no cases in the switch a known layout also ends in null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Reverse of getDataBinder's check: a tag such as "layout/activity_units_0" gives
    // R.layout.activity_units, while a null or unknown tag gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, so only id 0 has a name here.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The returned list holds a single fresh mapper from the base adapters library.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Java initializes a nested static class on first use, so each table is built when it is first
   * queried rather than with the outer class.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/activity_download_books_0", com.britedor.learningmaterial.R.layout.activity_download_books);
      sKeys.put("layout/activity_main_0", com.britedor.learningmaterial.R.layout.activity_main);
      sKeys.put("layout/activity_units_0", com.britedor.learningmaterial.R.layout.activity_units);
    }
  }
}
