/*
 * Lists language_entries in a single-choice list and checks the one whose code is stored,
 * defaulting to "en". A click on a different language writes its code from language_values under
 * pref_language_key and recreates the host activity. The two arrays pair by position.
 */
package prayertime.salatuk.myprayer.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import prayertime.salatuk.myprayer.R;

/**
 * First-run step 0: the four languages, each under its own name. Choosing one stores its code
 * and recreates the activity, which applies it.
 */
public class LanguageStartUpFragment extends Fragment {

    @BindView(R.id.languageList)
    ListView mLanguageList;
    private Unbinder mUnbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language_start_up, container, false);
        // The Unbinder is kept so onDestroyView can drop the view references.
        mUnbinder = ButterKnife.bind(this, view);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String key = getString(R.string.pref_language_key);
        // codes[i] is the code for list row i, so both arrays must keep the same order and length.
        final String[] codes = getResources().getStringArray(R.array.language_values);
        mLanguageList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_entries)));
        mLanguageList.setItemChecked(Arrays.asList(codes).indexOf(preferences.getString(key, "en")), true);
        mLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicking the language already stored does nothing, which avoids a needless
                // recreate.
                if (!codes[position].equals(preferences.getString(key, "en"))) {
                    // apply updates the in-memory preferences at once, so the recreated activity
                    // already reads the new code.
                    preferences.edit().putString(key, codes[position]).apply();
                    getActivity().recreate();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }
}
