/*
 * Gives Android data binding a mapper that knows no layouts of its own and defers to the base
 * adapters mapper listed as its dependency. Its layout table is empty and its binding-id table
 * names only id 0, so lookups here return null or 0.
 */
package com.ixnenex.octochat;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray EMPTY_LAYOUT_IDS = new SparseIntArray(0);

  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> deps = new ArrayList<DataBinderMapper>(1);
    deps.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return deps;
  }

  /**
   * EMPTY_LAYOUT_IDS is never filled, so get returns 0 for every id and both overloads of this
   * method return null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // check tag first
    if(EMPTY_LAYOUT_IDS.get(layoutId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * A null or unknown tag gives 0, and since layoutIds starts empty and nothing adds to it, every
   * tag gives 0.
   */
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdHolder.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
    if (view != null && view.length != 0) {
      // check tag first
      if(EMPTY_LAYOUT_IDS.get(layoutId) > 0) {
        if(view[0].getTag() == null) {
          throw new RuntimeException("view must have a tag");
        }
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Only id 0 has a name, "_all"; SparseArray.get returns null for any other id.
   */
  public String convertBrIdToString(int id) {
    return BrIdHolder.brIdNames.get(id);
  }
  private static class BrIdHolder {
    static final SparseArray<String> brIdNames = new SparseArray<String>(1);

    static {
          brIdNames.put(0, "_all");
    }

  }
  private static class LayoutIdHolder {
    static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);

  }
}
