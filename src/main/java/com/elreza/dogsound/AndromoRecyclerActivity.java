/*
 * Builds a two-column dashboard of buttons and opens an activity when one is pressed. onCreate
 * hands the dashboard label array and the result of getActivityClassNames to ButtonAdapter. Each
 * bound button starts the activity named by the package name, a dot and that class name.
 * Subclasses may return other class names, but the labels always come from the dashboard label
 * array and are matched to the names by position. The number of buttons follows the class names.
 */
package com.elreza.dogsound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * Screen of one button per entry of getActivityClassNames(), laid out in a grid; a button opens
 * its activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    /**
     * The number of grid columns given to ColumnGridLayoutManager; subclasses can read it.
     */
    protected static final int COLUMN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        RecyclerView recyclerView = findViewById(R.id.dashboardGrid);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        // The label array must have at least as many entries as the class names, because
        // getItemCount counts class names and onBindViewHolder reads a label at the same position.
        recyclerView.setAdapter(new ButtonAdapter(
                getResources().getStringArray(R.array.dashboard_button_labels),
                getActivityClassNames()));
        // A view's post runs once it is attached, so the animation starts on the shown grid.
        recyclerView.post(new ViewAnimationStarter(recyclerView,
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }

    /**
     * Class names relative to the package, one per button.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.dashboard_activity_class_names);
    }

    private final class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final String[] labels;
        private final String[] classNames;

        ButtonAdapter(String[] labels, String[] classNames) {
            this.labels = labels;
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain Button built in code, with no layout inflated; the MATCH_PARENT
            // width fills its grid column.
            Button button = new Button(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract;
            // the holder only carries the button.
            return new RecyclerView.ViewHolder(button) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // For example, the class name "Settings" becomes getPackageName() + ".Settings". The
            // value is final so the click listener can capture it.
            final String className = getPackageName() + "." + classNames[position];
            Button button = (Button) holder.itemView;
            button.setText(labels[position]);
            // A new listener is set on every bind, so a recycled button drops the listener from
            // its earlier position.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this, className));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the class names, not the labels.
            return classNames.length;
        }
    }
}
