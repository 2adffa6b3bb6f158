/*
 * Shows the get_in_touch layout with three images, and each image opens a mail composer for a
 * different recipient with its own prefilled subject and the same placeholder body. onCreateView
 * stores the inflated view in rootView. onViewCreated uses rootView to find the images, and each
 * click handler uses it to anchor a Snackbar when starting the mail intent fails. The three
 * handlers differ only in recipient and subject.
 */
package com.zenriza.softs.instapromo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;

public final class ContactFragment extends androidx.fragment.app.Fragment {
    /**
     * Assigned in onCreateView and read afterwards by onViewCreated and the click handlers. It is
     * the same view that onViewCreated receives as view.
     */
    private View rootView;

    @Override
    	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to parent
        // itself.
        rootView = inflater.inflate(R.layout.get_in_touch, parent, false);
        return rootView;
    }

    @Override
    	public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // These ids must exist in get_in_touch; if one is missing, findViewById returns null and
        // the setOnClickListener call below throws.
        ImageView dev = (ImageView) rootView.findViewById(R.id.Developer);
        ImageView devFor = (ImageView) rootView.findViewById(R.id.DevForImg);
        ImageView tester = (ImageView) rootView.findViewById(R.id.TesterImg);
        dev.setOnClickListener(new View.OnClickListener() {
            @Override
                public final void onClick(View view)
                {
                    try {
                            // ACTION_VIEW with a mailto URI lets the system pick a mail app. The
                            // subject and body extras are prefilled only where the chosen app
                            // honours them.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:developer@contact.example"));
                            // setFlags replaces any existing flags, while the other two handlers
                            // use addFlags. On a fresh Intent, both leave only
                            // FLAG_ACTIVITY_NEW_TASK set.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "I want some app, software, website, webapp");
                            intent.putExtra(Intent.EXTRA_TEXT, "Delete this and ask your enquiry here...");
                            // When no app can handle mailto, startActivity throws
                            // ActivityNotFoundException, and the catch below turns it into a
                            // Snackbar.
                            startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // Any exception from building or starting the intent ends here and shows
                        // this message for LENGTH_LONG, anchored on rootView.
                        Snackbar.make(rootView, " CONFIGURE THE MAIL ACCOUNT ON THIS DEVICE", Snackbar.LENGTH_LONG).show();
                    }
                }
        });
        devFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view)
            {
                    try {
                        // Same flow as the first handler, with a marketing subject.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:marketing@contact.example"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_SUBJECT,"Marketing Related Query");
                        intent.putExtra(Intent.EXTRA_TEXT,"Delete this and ask your enquiry here...");
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Snackbar.make(rootView, " CONFIGURE THE MAIL ACCOUNT ON THIS DEVICE", Snackbar.LENGTH_LONG).show();
                    }
            }
        });

        tester.setOnClickListener(new View.OnClickListener() {
            @Override
                public final void onClick(View view)
                {
                    try {
                            // Same flow again; only the recipient and subject change.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:tester@contact.example"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(Intent.EXTRA_SUBJECT,"I want to market my product...");
                            intent.putExtra(Intent.EXTRA_TEXT,"Delete this and ask your enquiry here...");
                            startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Snackbar.make(rootView, " CONFIGURE THE MAIL ACCOUNT ON THIS DEVICE", Snackbar.LENGTH_LONG).show();
                    }
                }
        });
    }

    /**
     * Only calls the superclass; no saved state is read.
     */
    @Override
    	public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
