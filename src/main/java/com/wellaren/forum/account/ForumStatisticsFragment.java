/*
 * Shows a forum module's statistics as a themed card list, loaded through a background task.
 * onActivityCreated reads the module id, hides both the card and the empty view, and starts a
 * StatisticsLoadTask; the refresh menu item and an activity result with request code 111 start
 * further loads. The task fetches a ForumDatabase.Result, turns each non-null counter into a
 * StatisticsItem, and then either installs a StatisticsListCard or shows the empty view before
 * fading out the progress bar. The dark or light variant of each layout is picked by comparing the
 * configured PrimaryBgColor with "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticsItem;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumDatabase;
import com.wellaren.util.BackgroundTask;
import com.wellaren.util.BackgroundTask.TaskStatus;
import com.doctor.mike.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	
	/**
	 * Set in onCreate and read by later lifecycle callbacks and by the inner card classes, so
	 * those must not run before onCreate.
	 */
	protected ApplicationContext appContext;
	protected long moduleId;
	
	private ForumModule forumModule;
	/**
	 * Holds the most recent load so the refresh handler can check its status before starting
	 * another.
	 */
	private StatisticsLoadTask statisticsTask;
	/**
	 * Both views start hidden in onActivityCreated; after a load finishes, exactly one of
	 * statisticsCard and emptyView is made visible.
	 */
	private CardViewNative statisticsCard;
	private TextView emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		
		// The comparison is exact and case-sensitive, so any other value, including "dark",
		// selects the light layout.
		if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Bundle.getLong returns 0 when the key is absent, so a missing argument silently queries
		// module 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		// Cached here and read later by fetchStatistics to decide whether the module must be
		// loaded first.
		forumModule = appContext.forumDatabase.getForumModule(moduleId);
		
		// Looked up through the activity rather than getView(), so these ids must exist in the
		// activity's view hierarchy by the time onActivityCreated runs.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		statisticsTask = new StatisticsLoadTask();
		statisticsTask.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		// Color.parseColor throws IllegalArgumentException on an unparseable colour string; the
		// catch logs it and keeps whatever icon the menu resource declares.
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// Pick a refresh icon that contrasts with the action bar colour
			int actionBarColor = Color.parseColor(appContext.configManager.config.ActionBarBgColor);
			// A white contrast colour means the action bar is dark, so the white icon is used; any
			// other result picks the black icon.
			if (ColorUtils.getContrastColor(actionBarColor) == Color.WHITE) {
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new load starts only when there is no task yet or the previous one is FINISHED, so
			// taps during a load are ignored; the call still falls through to super.
			if (statisticsTask == null || statisticsTask.status == TaskStatus.FINISHED) {
				statisticsTask = new StatisticsLoadTask();
				statisticsTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload; resultCode and data are not checked, and no
		// task status check is made on this path.
		if (requestCode == 111) {
			statisticsTask = new StatisticsLoadTask();
			statisticsTask.execute();
		}
	}
	
	/**
	 * onPreExecute shows the progress bar, doInBackground calls fetchStatistics, and onPostExecute
	 * builds the card from the returned result; onCancelled does nothing.
	 */
	private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected void onPreExecute() {
			try {
				// getView() can be null here; the exception is logged and the load still proceeds
				// without a visible spinner.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected Object doInBackground() {
			return fetchStatistics();
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null from fetchStatistics stays null through the cast and falls into the
			// empty-view branch below.
			ForumDatabase.Result<ForumStatistics> fStatisticsResult = (ForumDatabase.Result<ForumStatistics>) result;
			// Returns before touching views or getString, which needs an attached fragment; in
			// that case the progress bar is left as it is.
			if (isAdded() == false)
				return;
			
			if (fStatisticsResult != null && fStatisticsResult.success && fStatisticsResult.data != null) {
				// A default-locale DecimalFormat groups digits, e.g. 1234567 becomes "1,234,567"
				// in an English locale.
				final DecimalFormat decimalFormat = new DecimalFormat();
				List<StatisticsItem> statisticsList = new ArrayList<StatisticsItem>();
				
				// Null counters are skipped, so rows keep the fixed order threads, posts, members,
				// active, online, guests, minus any missing ones.
				if (fStatisticsResult.data.totalThreads != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.total_threads);
					item.value = decimalFormat.format(fStatisticsResult.data.totalThreads);
					statisticsList.add(item);
				}
				if (fStatisticsResult.data.totalPosts != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.total_posts);
					item.value = decimalFormat.format(fStatisticsResult.data.totalPosts);
					statisticsList.add(item);
				}
				if (fStatisticsResult.data.totalMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.total_members);
					item.value = decimalFormat.format(fStatisticsResult.data.totalMembers);
					statisticsList.add(item);
				}
				if (fStatisticsResult.data.activeMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.active_members);
					item.value = decimalFormat.format(fStatisticsResult.data.activeMembers);
					statisticsList.add(item);
				}
				if (fStatisticsResult.data.totalOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.total_online);
					item.value = decimalFormat.format(fStatisticsResult.data.totalOnline);
					statisticsList.add(item);
				}
				if (fStatisticsResult.data.guestOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.title = getString(R.string.guest_online);
					item.value = decimalFormat.format(fStatisticsResult.data.guestOnline);
					statisticsList.add(item);
				}
				
				// If all six counters are null the list is empty and the fragment shows the empty
				// view, the same as a failed load.
				if (statisticsList.size() > 0) {
					StatisticsListCard card = new StatisticsListCard(appContext);
					card.items = statisticsList;
					card.A();

					// The first load attaches the card with setCard; later loads call replaceCard
					// because the view already holds a card.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}

					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}			
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				
				// The toast appears only for a non-empty message, so a null result, as returned
				// when fetchStatistics catches an exception, shows none.
				if (fStatisticsResult != null && fStatisticsResult.message != null && fStatisticsResult.message.length() > 0) {
					Toast.makeText(getActivity(), fStatisticsResult.message, Toast.LENGTH_LONG).show();
				}				
			}
			
			// Hide progress
			try {
				// Runs after both outcomes; the bar fades out and ProgressBarHideListener sets it
				// to GONE once the fade ends.
				if (getView() != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new ProgressBarHideListener(progressBar));
					progressBar.startAnimation(anim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
		}

		@Override
		protected void onCancelled() {
			
		}
		
		/**
		 * Any exception, including a null forumModule, is logged and yields null. When the cached
		 * module has no statistics, loadForumModule is called first, its return value is ignored,
		 * and getForumStatistics is queried regardless.
		 */
		private ForumDatabase.Result<ForumStatistics> fetchStatistics() {
			try {
				if (forumModule.statistics == null) {
					appContext.forumDatabase.loadForumModule(moduleId);
				}
				
				return appContext.forumDatabase.getForumStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			return null;
		}
		
	}
	
	/**
	 * Setting GONE at the end of the fade keeps the bar hidden after the animation finishes.
	 */
	final class ProgressBarHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressBarHideListener(ProgressBar progressBar) {
			super();
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
	}
	
	/**
	 * Card header with an optional icon and a themed title.
	 */
	public class StatisticsHeaderCard extends CardHeader {
		/**
		 * Null or empty hides the header icon; otherwise Fresco loads it as a URI.
		 */
		public String imageUrl;

		/**
		 * Constructor with a custom inner layout 
		 */
		public StatisticsHeaderCard(Context context) {
			super(context, R.layout.forum_statistics_cardwithlist_header_info);
		}

		/**
		 * Binds the header layout: no-op for a null view, and both the icon and the title are
		 * optional in the layout, each handled only if found.
		 */
		@Override
		public void a(View view) {
			if (view== null)
				return;

			SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
			if (image!=null) {
				if (TextUtils.isEmpty(imageUrl)){
					image.setVisibility(View.GONE);
				}else{
					// Use fresco library to load the header icon
					try {
						// Passing the previous controller via setOldController lets Fresco reuse
						// it; tap-to-retry is off, and failures are logged with the icon left as
						// it was.
						PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
								.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());	
						controllerBuilder.setTapToRetryEnabled(false);
						image.setController(controllerBuilder
								.setOldController(image.getController()).build());
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}

			TextView title = (TextView) view.findViewById(R.id.card_header_title);
			if (title != null) {
				// mTitle is the value passed to setTitle in initCardHeader.
				title.setText(mTitle);

				// Set title color
				if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
					// Same "DARK" test as the layouts, so the title colour follows the fragment
					// theme.
					title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
				} else {
					title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
				}
			}

		}
	}	
	
	/**
	 * items must be assigned before the children are built, because initChildren iterates it and
	 * would throw on null.
	 */
	public class StatisticsListCard extends CardWithList {

		List<StatisticsItem> items;
		private List<ListObject> rows;

		public StatisticsListCard(Context context) {
			super(context);
		}
		
		@Override
		protected CardHeader initCardHeader() {
			// Create the card header
			CardHeader header = new StatisticsHeaderCard(getContext());
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}

		@Override
		protected void initCard() {
			a(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Each StatisticsItem becomes one row with the same grey list icon; rows is rebuilt on
			// every call.
			rows = new ArrayList<ListObject>();
			for (StatisticsItem statisticsItem : items) {
				StatisticsRow row = new StatisticsRow(this);
				row.title = statisticsItem.title;
				row.value = statisticsItem.value;
				row.iconRes= R.drawable.ic_view_list_grey600_18dp;	
				rows.add(row);
			}

			return rows;
		}

		/**
		 * Fills one reused row view from a StatisticsRow; the layout must contain row_label,
		 * row_value and icon, or the setters throw.
		 */
		@Override
		public View a(ListObject listObject, View view) {
			TextView titleView = (TextView) view.findViewById(R.id.row_label);
			TextView valueView = (TextView) view.findViewById(R.id.row_value);
			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			StatisticsRow forumRow = (StatisticsRow) listObject ;

			titleView.setText(forumRow.title);
			// Values over 20 characters are cut to their first 19 plus "...", e.g. a 25-character
			// value shows 19 characters and the ellipsis; 20 or fewer show whole.
			if (forumRow.value.length() > 20) {
				valueView.setText(forumRow.value.substring(0, 19) + "...");
			} else {
				valueView.setText(forumRow.value);
			}

			iconView.setImageResource(forumRow.iconRes);
			// Tints every row icon a semi-transparent light blue (alpha 200) over the grey
			// drawable.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public int getChildLayoutId() {
			// Matches the fragment's own "DARK" check so rows use the same theme as the
			// surrounding layout.
			if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public class StatisticsRow extends DefaultListObject {
			public String title;
			public String value;
			public int iconRes;

			public StatisticsRow(Card parentCard) {
				super(parentCard);
				// Tapping a row shows its full value in a long toast, which also reveals values
				// shortened in the row; appContext is used as the toast context.
				this.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void a(ListObject listObject) {
						StatisticsRow row = (StatisticsRow) listObject;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}
	}	

}
