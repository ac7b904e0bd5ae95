/*
 * Builds a catalogue of place categories and types by reflecting over the names of the generated
 * R.string fields: cat_<name> fields define categories, and nnps_<cat>_<place> fields add a place
 * type to a category and map it to its localized label. Static helpers derive the preference keys
 * for categories and places, and asUrlParam reads those keys to pick the selected place type.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public class PlacesPrefs {

  private static final String TAG = "placesprefs";

  private ArrayList<String> mCategories = new ArrayList<String>();
  private HashMap<String, ArrayList<String>> mCatMap =
      new HashMap<String, ArrayList<String>>();
  private HashMap<String, String> mTypeToString =
      new HashMap<String, String>();

  private Context mContext;

  public PlacesPrefs(Context context) {
    this.mContext = context;
    Resources r = context.getResources();

    Log.d(TAG, "reflecting PlacesPrefs");

    // Category order follows the order reflection returns the fields, which Java does not specify.
    for (Field f : R.string.class.getDeclaredFields()) {
      if ((Modifier.isStatic(f.getModifiers())) &&
          !(Modifier.isPrivate(f.getModifiers())) &&
          (f.getType().equals(int.class))) {
        try {
          String k = f.getName();
          if (k.startsWith("cat_")) {
            // The category is the second underscore-separated piece only: cat_food gives food, and
            // cat_a_b gives just a.
            String cat_name = k.split("_")[1];
            mCategories.add(cat_name);
            mCatMap.put(cat_name, new ArrayList<String>());
          }
          if (k.startsWith("nnps_")) {
            String[] pa = k.split("_");
            String cat = pa[1];
            String place = "";
            // The place rejoins every piece after the category with underscores:
            // nnps_food_meal_takeaway gives category food and place meal_takeaway.
            for (int i = 2; i < pa.length; i++) {
              if (i != 2) { place += "_"; }
              place += pa[i];
            }
            Log.d(TAG, "Adding cat "+cat+" place "+place);

            mCatMap.get(cat).add(place);

            String place_id = "nnps_" + cat + "_" + place;
            Log.d(TAG, "place_id "+place_id);

            // The resource name is rebuilt and looked up through getIdentifier instead of reading
            // the field's value.
            String v = r.getString(r.getIdentifier(place_id, "string", context.getPackageName()));
            if (v == null) {
              Log.w(TAG, "No resource for cat " + cat + " place " + place);
              v = place;  // saves a null checks later
            }
            // The label map is keyed by place alone, so a place listed under two categories keeps
            // whichever label was put last.
            mTypeToString.put(place, v);
          }
        } catch (IllegalArgumentException e) {
        }
      }
    }
  }

  public static String prefFromCat(String s) {
    return "prefs_cat_" + s;
  }

  public static String prefFromPlace(String s) {
    return "prefs_place_" + s;
  }

  public ArrayList<String> getCategories() {
    return mCategories;
  }

  public ArrayList<String> getPlacesForCategory(String cat) {
    return mCatMap.get(cat);
  }

  /**
   * Returns the empty string when all_place_types is set or no place is selected; otherwise it
   * returns only the first selected place, in category and then place order, by stripping the
   * prefix back off its key: a true prefs_place_cafe gives cafe.
   */
  public String asUrlParam() {
    String rv = "";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    if (!prefs.getBoolean(prefFromPlace("all_place_types"), false)) { // Unless all place types are selected
      for (String cat : mCategories) {
        for (String place : mCatMap.get(cat)) {
          String pfp = prefFromPlace(place);
          Boolean place_selected = prefs.getBoolean(pfp, false);
          if (place_selected) {
            rv = pfp.substring("prefs_place_".length());
            return rv;
          }
        }
      }
    }
    return rv;
  }

  /**
   * Flattens the catalogue with each category name followed by its place types.
   */
  public ArrayList<String>  getAllCatsPlaces() {
    ArrayList<String> rv = new ArrayList<String>();
    for (String cat : getCategories()) {
      rv.add(cat);
      rv.addAll(getPlacesForCategory(cat));
    }
    return rv;
  }

  /**
   * An unknown type is logged and returned unchanged, so callers always get a usable string.
   */
  public String placeTypeToString(String type) {
    String rv = mTypeToString.get(type);
    if (rv == null) {
      Log.w(TAG, "No string for place type: " + type);
    } else {
     return rv;
    }
   return type;
  }
}
