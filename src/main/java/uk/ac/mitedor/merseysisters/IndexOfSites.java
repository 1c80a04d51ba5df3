/*
 * Lists site titles from the annotation list passed in the Annotations extra, and a tap on a title
 * opens viewPointInfo with that annotation. An annotation whose id has already been listed is
 * skipped, so the first occurrence of each id wins. Opening and closing use paired slide and fade
 * transitions.
 */
package uk.ac.mitedor.merseysisters;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;

import uk.ac.mitedor.jsonfeed.Annotation;

public class IndexOfSites extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_of_sites);
        overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);

        // HomeScreen.openIndex puts this extra before it starts the activity.
        ArrayList<Annotation> annotations = (ArrayList<Annotation>) getIntent().getSerializableExtra("Annotations");

        // Ids already shown; e.g. ids a, b, a give two rows, and the second a is dropped.
        HashSet<String> duplicates = new HashSet<>();

        Log.d("ROOT", "layout direction " + findViewById(android.R.id.content).getLayoutDirection());

        LayoutInflater vi = getLayoutInflater();
        LinearLayout indexContainer = findViewById(R.id.indexContainer);
        for (final Annotation a : annotations) {
            if (!duplicates.contains(a.getId())) {
                View view = vi.inflate(R.layout.index_item, indexContainer, false);
                Log.d("ITEM", "layout direction " + view.getLayoutDirection());

                ((TextView) view.findViewById(R.id.body)).setText(a.getTitle());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Intent markerIntent = new Intent(getApplicationContext(), viewPointInfo.class);
                        markerIntent.putExtra("Annotation", a);
                        startActivity(markerIntent);
                    }
                });
                indexContainer.addView(view);
                duplicates.add(a.getId());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this slide-out replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in,R.anim.slide_out_right);
    }
}
