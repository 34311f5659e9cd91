/*
 * Lets the user edit a list of children for an order and hands it back to the caller as one ",
 * "-joined string under the children extra name. onCreate reads that string from saved state or
 * the launching intent, turns it into Child objects with setChildrenFromString, and binds them to
 * a ListView through ChildrenAdapter. Every row edits the shared children_items list in place. The
 * ready item, the back key and onSaveInstanceState all serialize that same list with
 * getChildrenString.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import taxi.step.client.R;
import taxi.step.client.data.Child;

public class ChildrenActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SubmitOrderActivity";
    /**
     * The list is replaced in onCreate and then shared with the adapter, so row edits, removals
     * and additions are what gets serialized.
     */
    List<Child> children_items = new ArrayList<Child>(5);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.children);

        // Saved state is checked first so a rotation keeps unsaved edits instead of reloading the
        // caller's original value.
        String children = null;
        Intent intent = getIntent();
        if (savedInstanceState != null)
            children = savedInstanceState.getString(getResources().getString(R.string.children_extra_name));
        else if (intent != null)
            children = intent.getStringExtra(getResources().getString(R.string.children_extra_name));
        // An empty string makes setChildrenFromString return one default Child, so the screen
        // always opens with at least one editable row.
        if (children == null)
            children = new String();

        children_items = setChildrenFromString(children);
        ListView childrenList = (ListView) findViewById(R.id.children_list);
        ChildrenAdapter childrenAdapter = new ChildrenAdapter(this, R.layout.children_item, children_items);
        childrenList.setAdapter(childrenAdapter);

        Log.e("Children", getChildrenString(children_items));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_children, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(getResources().getString(R.string.children_extra_name), getChildrenString(children_items));
    }

    /**
     * The ready item returns the edited list with RESULT_OK, while the home button discards it
     * with RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.Ready:
                Intent data = new Intent();
                data.putExtra(getResources().getString(R.string.children_extra_name), getChildrenString(children_items));
                setResult(RESULT_OK, data);
                finish();
                return true;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the home button, the back key keeps the edits and returns them with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Log.e(LOG_TAG, "ChildrenActivity: onBackPressed");
        Intent data = new Intent();
        data.putExtra(getResources().getString(R.string.children_extra_name), getChildrenString(children_items));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Joins each Child's string form with ", ", for example two children give "A, B" and an empty
     * list gives "".
     */
    public static String getChildrenString(List<Child> children_items) {
        String s = TextUtils.join(", ", children_items);
        Log.i(LOG_TAG, "getChildrenString: s = " + s);

        Log.i(LOG_TAG, "getChildrenString: returning s = " + s);
        return s;
    }

    /**
     * Splits on the same ", " separator getChildrenString joins with, so "A, B" becomes two Child
     * objects built from "A" and "B". Null or empty input gives a list holding one default Child
     * rather than an empty list.
     */
    public static List<Child> setChildrenFromString(String s) {
        List<Child> lstChildren = new ArrayList<Child>(5);

        if ((s != null) && (s.length() != 0)) {
            String[] sChildren = s.split(", ");
            for (String sChild : sChildren) {
                lstChildren.add(new Child(sChild));
            }
        } else {
            lstChildren.add(new Child());
        }
        return lstChildren;
    }




    /**
     * Binds each Child to a row and writes spinner, text and button actions straight back into
     * children_items by row position.
     */
    private  class ChildrenAdapter extends ArrayAdapter<Child> {
        ChildrenAdapter(Context context, int textViewResourceId, List<Child> objects) {    super(context, textViewResourceId, objects); }

        @Override
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.children_item, parent, false);
                holder.ageField = (Spinner) convertView.findViewById(R.id.age);
                holder.countField = (TextInputEditText) convertView.findViewById(R.id.count);
                holder.clearButton = (Button) convertView.findViewById(R.id.clear);
                holder.addButton = (Button) convertView.findViewById(R.id.add);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            Child item = getItem(position);
            // Listeners are rebuilt on every bind but read holder.ref when they fire, so a
            // recycled row acts on its current position, not the one it first showed.
            holder.ref = position;

            // Only the last row gets the add button and every other row gets the clear button. A
            // clear button therefore appears only when there are at least two rows, so removing
            // never empties the list.
            if ((position + 1) == this.getCount()){
                holder.ageField.setSelection(item.getAgePosition());
                holder.countField.setText(Integer.toString(item.count));
                holder.clearButton.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.ageField.setSelection(item.getAgePosition());
                holder.countField.setText(Integer.toString(item.count));
                holder.clearButton.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
            }

            holder.ageField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Child child_item = children_items.get(holder.ref);
                    // Spinner index and stored age are mapped by the paired getAgePosition and
                    // setAgeFromPosition.
                    child_item.setAgeFromPosition(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // A recycled row drops the watcher of its previous bind, so only one is left.
            holder.countField.removeTextChangedListener(holder.countWatcher);
            holder.countWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Child child_item = children_items.get(holder.ref);
                    try {
                        // Text that does not parse as an int, including an empty field, stores 0,
                        // so "3" gives 3 and "" gives 0.
                        child_item.count = Integer.parseInt(editable.toString());
                    } catch (java.lang.NumberFormatException e) {
                        child_item.count = 0;
                    }
                }
            };
            holder.countField.addTextChangedListener(holder.countWatcher);

            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removing shifts later positions down by one; notifyDataSetChanged rebinds
                    // the rows so each holder.ref matches again.
                    children_items.remove(holder.ref);
                    ChildrenAdapter.this.notifyDataSetChanged();
                }
            });

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Child child = children_items.get(holder.ref);
                    // A new default Child is appended at the end, which moves the add button onto
                    // it.
                    children_items.add(new Child());
                    ChildrenAdapter.this.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            Spinner ageField;
            TextInputEditText countField;
            TextWatcher countWatcher;
            Button clearButton, addButton;
            int ref;
        }
    }
}
