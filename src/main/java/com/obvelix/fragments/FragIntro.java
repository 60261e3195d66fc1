/*
 * Shows one of several information sections in a single layout, picked by the "Type" argument, and
 * turns the contact rows into actions. "intro" and "whenToCall" fill the scrollable text view with
 * a string resource, "tips" reveals one link layout and "contactUs" another. With no arguments or
 * any other value, the layout's default visibility stays. Taps on the link rows open
 * WebViewActivity, an email chooser or the phone dialer.
 */
package com.obvelix.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvelix.R;
import com.obvelix.activities.WebViewActivity;

public class FragIntro extends Fragment implements View.OnClickListener {

	public FragIntro(){}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_intro, container, false);
		TextView mTVIntro = rootView.findViewById(R.id.tvIntro);
		LinearLayout mLayout2 = rootView.findViewById(R.id.liner2);
		LinearLayout mLayout3 = rootView.findViewById(R.id.liner3);
		
		TextView mText1 = rootView.findViewById(R.id.text1);
		TextView mText2 = rootView.findViewById(R.id.text2);
		TextView mText3 = rootView.findViewById(R.id.text3);
		TextView mText7 = rootView.findViewById(R.id.text7);
		TextView mText8 = rootView.findViewById(R.id.text8);
		
		
		// Lets the intro text view scroll its own content instead of relying on a parent scroll
		// container.
		mTVIntro.setMovementMethod(new ScrollingMovementMethod());
		mText1.setOnClickListener(this);
		mText2.setOnClickListener(this);
		mText3.setOnClickListener(this);
		mText7.setOnClickListener(this);
		mText8.setOnClickListener(this);
		
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			String type = bundle.get("Type").toString();
			// Only one section is revealed per fragment instance; the other views keep whatever
			// visibility the layout declares.
			if(type.equals("intro"))
			{
				mTVIntro.setVisibility(View.VISIBLE);
				mTVIntro.setText(R.string.intro);
			}
			else if(type.equals("whenToCall"))
			{
				mTVIntro.setVisibility(View.VISIBLE);
				mTVIntro.setText(R.string.when_to_calls);
			}
			else if(type.equals("tips"))
			{
				mLayout2.setVisibility(View.VISIBLE);
			}
			else if(type.equals("contactUs"))
			{
				mLayout3.setVisibility(View.VISIBLE);
			}
		}
		return rootView;
	}
	@Override
	public void onClick(View v) {
		// Each of text1 to text3 opens WebViewActivity with a different "type" extra ("one",
		// "two", "three") for that activity to interpret.
		switch (v.getId())
		{
			case R.id.text1:
				Intent newPageone = new Intent(getActivity(), WebViewActivity.class);
				newPageone.putExtra("type", "one");
				startActivity(newPageone);
				break;
	
			case R.id.text2:
				Intent newPagetwo = new Intent(getActivity(), WebViewActivity.class);
				newPagetwo.putExtra("type", "two");
				startActivity(newPagetwo);
				break;
	
			case R.id.text3:
				Intent newPagethree = new Intent(getActivity(), WebViewActivity.class);
				newPagethree.putExtra("type", "three");
				startActivity(newPagethree);
				break;
	
			case R.id.text7:
				String fromEmail = "contact@mail.example";
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
				// addresses.
				Intent intent = new Intent( Intent.ACTION_SENDTO);
				intent.setData( Uri.fromParts("mailto",fromEmail, null));
				startActivity( Intent.createChooser(intent, ""));
				break;
	
			case R.id.text8:
				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is needed; devices without telephony get a toast instead.
				if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
					Intent Callintent = new Intent(Intent.ACTION_DIAL);
					String uri = "tel:" + "5555550100";
					Callintent.setData(Uri.parse(uri));
					startActivity(Callintent);
				}
				else
				{
					Toast.makeText(getActivity(),"Call facility not available on Your Device",Toast.LENGTH_SHORT).show();
				}
				break;

		}

	}

	}
