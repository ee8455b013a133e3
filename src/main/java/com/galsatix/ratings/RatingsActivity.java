/*
 * Shows a leaderboard screen: onCreate reads the player's key and the board id from the launching
 * intent, sizes rows from the screen height, shows a blocking progress dialog and asks
 * MyLeaderBoard for the board. On success, drawLeaders runs on the UI thread and appends rows to
 * main_layout: places 1 to 5, a half-height separator, then up to three rows taken from the end of
 * the list. Each row fades in with a start offset that grows with its row number, so rows appear
 * top to bottom. Both listener callbacks close the dialog.
 */
package com.galsatix.ratings;

import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.galsatix.mahjong3.google.free.R;

import java.util.List;

public class RatingsActivity extends AppCompatActivity {
	
	ProgressDialog dlg;
	int heightOfCard;
	int leaderBoardId = -1;
	
	String google_api = "";
	List<Card> leaders;
    MyLeaderBoard leaderBoard;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
     
        
        // Without extras there is nothing to show, so the screen closes and the return skips the
        // rest of onCreate; Integer.parseInt throws NumberFormatException if "leaderboardId" is
        // absent or not numeric.
        if(getIntent().getExtras() != null){
        	google_api = getIntent().getStringExtra("google_api");
        	leaderBoardId = Integer.parseInt(getIntent().getStringExtra("leaderboardId"));
        }else{
        	finish();
        	return;
        }
			
        dlg = new ProgressDialog(this);
        
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setTitle("Rating Mahjong 3");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        TypedArray styledAttributes = getApplicationContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        Display display = getWindowManager().getDefaultDisplay();
        int heightOfScreen = display.getHeight() - actionBarSize;
        // The height is split into 17 units: eight rows of two units plus one half-height
        // separator. The division is integer, so it truncates before Math.round; e.g. a 1900 px
        // display with a 112 px action bar gives 1788 * 2 / 17 = 210, minus 1 = 209 px per row.
        heightOfCard = Math.round(heightOfScreen * 2 / 17) - 1;

		
		leaderBoard = new MyLeaderBoard(this, leaderBoardId, google_api, "Default");
		// The dialog is shown before the request starts, so it stays up until one of the callbacks
		// calls stopWaiting.
		startWaiting();
		leaderBoard.getLeaderBoard(new LeaderBoardListener(){

			@Override
			public void onSeccess() {
				Log.d("LeaderBoard", "seccess get leaderBoard");

				// all updates must be on UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						drawLeaders();
					}
				});

				// stopWaiting is posted to the UI thread after the drawing Runnable, so the rows
				// are added before the dialog is dismissed.
				stopWaiting();
			}
			
			@Override
			public void onFailure() {
				Log.d("LeaderBoard", "failure get leaderBoard");
				stopWaiting();
			}
		});

    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button enabled in onCreate closes the screen; other items are passed to
		// the superclass.
		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
		
	void drawLeaders(){
		leaders = leaderBoard.obtainLeaderCards();
		
		// userIndex becomes the first list position whose googleApi equals the player's key, or
		// stays -1 if there is none.
		int userIndex = -1;
		for(int i=0; i<leaders.size(); i++){
			if(leaders.get(i).googleApi.equals(google_api)){
				userIndex = i;
				break;
			}
		}
		
		final LayoutInflater factory = getLayoutInflater();
		// Rows 1 to 5 are matched by place number rather than list position, so a place absent
		// from the list gives Card.empty(), and its place and score are shown blank when place is
		// 0 or less. Fade-in offsets run from 200 to 1000 ms.
		for(int i=1; i<=5; i++){
			Card card = findCardPlaceIndex(i);
			final View item = factory.inflate(R.layout.card, null);

			CardView mainCard = item.findViewById(R.id.card);
			ViewGroup.LayoutParams layoutParams = mainCard.getLayoutParams();
			layoutParams.height = heightOfCard;

			TextView place = item.findViewById(R.id.place);
			if(card.place > 0)
				place.setText(Integer.toString(card.place));
			else
				place.setText("");

			TextView score = item.findViewById(R.id.score);
			if(card.place >  0)
				score.setText(Integer.toString(card.score));
			else
				score.setText("");
			
			TextView name = item.findViewById(R.id.name);
			name.setText(card.name);

			LinearLayout mainLayout = findViewById(R.id.main_layout);
			mainLayout.addView(item);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200);
			anim.setStartOffset(i*200);
			item.startAnimation(anim);
		}
		
		final View item = factory.inflate(R.layout.separator, null);
		CardView mainCard;
		// If the separator layout lacks a view with id card, the failed lookup is logged and the
		// separator is still added at its inflated height.
		try{
			mainCard = item.findViewById(R.id.card);
			ViewGroup.LayoutParams layoutParams = mainCard.getLayoutParams();
			layoutParams.height = heightOfCard /2;
		}catch (Exception e) {
			Log.d("LeaderBoard", e.toString());
		}
		
		LinearLayout mainLayout = findViewById(R.id.main_layout);
		mainLayout.addView(item);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(200);
		anim.setStartOffset(1000);
		item.startAnimation(anim);
		
		// Rows 6 to 8 need the player's own entry; a player not in the list sees the top rows only.
		if(userIndex != -1)
			drawAnother(userIndex);
	}
	
	void drawAnother(int userIndex){
		Card userCard = leaders.get(userIndex);
		Log.d("LeaderBoard", userCard.name);
		
		Card lastCard = leaders.get(leaders.size()-1);
		Log.d("LeaderBoard", lastCard.name);
		// Rows 6 to 8 come from the tail of the list. If the last card is the player's, it goes
		// bold in row 7 under its predecessor, and row 8 is empty; otherwise the second-to-last
		// card is bold in row 7 between its neighbours. A player in place 1 gets an empty row 6
		// instead of a card above. Example: with ten cards and the player last, rows 6 and 7 show
		// leaders[8] and leaders[9].
		if(lastCard.googleApi.equals(google_api)){
			if(userCard.place == 1){
				drawDefaultCard(6);
				drawCard(leaders.get(leaders.size()-1), 7, true);
				drawDefaultCard(8);
			}else{
				drawCard(leaders.get(leaders.size()-2), 6, false);
				drawCard(leaders.get(leaders.size()-1), 7, true);
				drawDefaultCard(8);
			}
		}else{
			if(userCard.place == 1){
				drawDefaultCard(6);
				drawCard(leaders.get(leaders.size()-2), 7, true);
				drawCard(leaders.get(leaders.size()-1), 8, false);
			}else{
				drawCard(leaders.get(leaders.size()-3), 6, false);
				drawCard(leaders.get(leaders.size()-2), 7, true);
				drawCard(leaders.get(leaders.size()-1), 8, false);
			}
		}
	}

	void drawCard(Card card, int index, boolean bold){
		final LayoutInflater factory = getLayoutInflater();
		View item;
		// bold picks the user_card layout for the player's own row; other rows use the plain card
		// layout.
		if(!bold){
			item = factory.inflate(R.layout.card, null);
		}
		else{
			item = factory.inflate(R.layout.user_card, null);
		}
		
		CardView mainCard = item.findViewById(R.id.card);
		ViewGroup.LayoutParams layoutParams = mainCard.getLayoutParams();
		layoutParams.height = heightOfCard;

		TextView place = item.findViewById(R.id.place);
		place.setText(Integer.toString(card.place));

		TextView score = item.findViewById(R.id.score);
		score.setText(Integer.toString(card.score));
		
		TextView name = item.findViewById(R.id.name);
		name.setText(card.name);

		LinearLayout mainLayout = findViewById(R.id.main_layout);
		mainLayout.addView(item);
		
		
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(200);
		// The extra 100 ms keeps rows 6 to 8 (1300, 1500, 1700 ms) behind the separator's 1000 ms
		// start.
		anim.setStartOffset(index*200+100);
		item.startAnimation(anim);
	}

	void drawDefaultCard(int index){
		final LayoutInflater factory = getLayoutInflater();
		View item = factory.inflate(R.layout.card, null);
		
		// Unlike the other rows, the height here is set on the cardMain LinearLayout rather than
		// the card view.
		LinearLayout mainCard = item.findViewById(R.id.cardMain);
		ViewGroup.LayoutParams layoutParams = mainCard.getLayoutParams();
		layoutParams.height = heightOfCard;

		TextView place = item.findViewById(R.id.place);
		place.setText("");

		TextView score = item.findViewById(R.id.score);
		score.setText("");
		
		TextView name = item.findViewById(R.id.name);
		name.setText("Empty");

		LinearLayout mainLayout = findViewById(R.id.main_layout);
		mainLayout.addView(item);
		
		
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(200);
		anim.setStartOffset(index*200+100);
		item.startAnimation(anim);
	}

	/**
	 * Linear search that returns the first card with the given place, or Card.empty() when none
	 * matches.
	 */
	private Card findCardPlaceIndex(int index){
		for(int i=0; i<leaders.size(); i++){
			if(leaders.get(i).place == index){
				return leaders.get(i);
			}
		}
		return Card.empty();
	}
	
	public void startWaiting(){
		runOnUiThread(new Runnable() {
			public void run() {
				// A new dialog is built only when dlg is null; setCancelable(false) stops the back
				// button from closing it, so only stopWaiting dismisses it.
				if (dlg == null) {
					dlg = new ProgressDialog(getApplicationContext());
				}
				dlg.setMessage("Please wait...");
				dlg.setCancelable(false);
				dlg.show();
			}
		});
		
	}
	
	public void stopWaiting(){
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check lets stopWaiting be called even when no dialog was ever created.
				if (dlg != null) {
					dlg.dismiss();
				}
			}
		});
	}
	
}
