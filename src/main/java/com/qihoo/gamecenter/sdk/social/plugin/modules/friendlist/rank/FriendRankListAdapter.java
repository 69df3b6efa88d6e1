/*
 * Binds friend ranking rows for a single-column image-loading list: the base adapter gets each row
 * view from createView, then calls bindImage with the loaded avatar bitmap (or null) and the row's
 * data object. getHolder keeps a FriendRankItemHolder in the view's tag, so child views are looked
 * up once per row view. Each bind fills name, score and rank, and shows the user info panel only
 * on the row whose qid equals filterQid. A new non-empty filterQid arms a one-shot scroll, which
 * the next bind of that row posts to the main handler.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankConstants;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankEntry;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankListenerHolder.RankListener;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankViewFactory;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.TextView;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.UserInfoView;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter.AbsImageAdapter;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;

public class FriendRankListAdapter extends AbsImageAdapter {
	private final String logTag = "FriendRankListAdapter";
	/**
	 * Qid of the row whose user info panel is shown; null or empty means no row shows it.
	 */
	private String filterQid = null;
	/**
	 * Set by setFilterQid and cleared by the first bind of the matching row, so each new filter
	 * scrolls at most once.
	 */
	private boolean pendingScroll = false;
	/**
	 * A no-argument Handler is tied to the looper of the thread that builds the adapter, so posted
	 * scrolls run there after the current bind returns.
	 */
	private Handler mainHandler = new Handler();
	RankListener listener = null;
	private Intent intent;
	private String selfQid;

	public FriendRankListAdapter(Activity activity, ListView listView, int cacheSize, Intent intent) {
		super(activity, listView, cacheSize);
		// Compared with each entry's qid in setRank to mark the current user's own row.
		selfQid = UserSession.getQid(activity);
		this.intent = intent;
	}

	public void setFilterQid(String filterQid) {
		// Only a non-empty qid that differs from the stored one arms the scroll: setting "a" twice
		// scrolls once, and clearing with null or "" just stores the value so later binds hide the
		// panel.
		if (!TextUtils.isEmpty(filterQid))
			if (!filterQid.equals(this.filterQid)) {
				pendingScroll = true;
			}
		this.filterQid = filterQid;
	}

	public String getFilterQid() {
		return filterQid;
	}

	public void setListener(RankListener listener) {
		this.listener = listener;
	}

	@Override
	public void bindEmpty(int position, View view, int column) {
	}

	@Override
	public void bindImage(int position, View view, int column, Bitmap bitmap, Object data) {
		getHolder(view).showItem(position, bitmap, data);
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	public FriendRankItemHolder getHolder(View view) {
		Object o = view.getTag();
		// A recycled view may carry no tag or a tag of another type; either way a fresh holder
		// replaces it.
		if ((o == null) || (!(o instanceof FriendRankItemHolder))) {
			o = new FriendRankItemHolder(view);
			view.setTag(o);
		}
		return (FriendRankItemHolder) o;
	}

	@Override
	public String getLoaderTag() {
		return RankConstants.LOADER_TAG;
	}

	@Override
	public View createView(Context context, int columnCount) {
		return RankViewFactory.RankViewFactoryImpl.createRankItemView(context);
	}

	public class FriendRankItemHolder {
		public FriendRankItemHolder.FriendRankItemViews views;
		public RankEntry entry;

		public FriendRankItemHolder(View baseView) {
			views = new FriendRankItemViews(baseView);
		}

		private void setAvatar(final int offset, Bitmap bitmap) {

			if (bitmap != null) {
				views.avatar.setImageBitmap(bitmap);
			} else {
				// Without a loaded bitmap the avatar falls back to a drawable from
				// DrawableManager.
				views.avatar
						.setImageDrawable(DrawableManager.getInstance(activity).getDrawable(
								1073741843));
			}
		}

		public void showItem(final int offset, Bitmap bitmap,
							 Object data) {
			AppLogger.debug(logTag, "showItem offset = " + offset);
			setAvatar(offset, bitmap);
			if (data instanceof RankEntry) {
				entry = (RankEntry) data;
				bindItem(offset, entry);
			}
			// entry keeps the value from an earlier bind when data is not a RankEntry, and
			// it is still null if no entry was ever bound to this holder.
			if (!TextUtils.isEmpty(filterQid)
					&& filterQid.equals(entry.qid)) {
				// Only the row matching filterQid shows the panel, wired to the launching intent
				// and the shared listener.
				views.userInfo.setVisibility(View.VISIBLE);
				views.userInfo.show(intent, entry.qid,
						entry.nickName, listener);
				if (pendingScroll) {
					pendingScroll = false;
					// The scroll is posted rather than run inline, so it happens after binding
					// finishes instead of in the middle of it.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							scrollToItem(offset);
						}
					});
				}
			} else {
				// reset clears panel content a reused row view may still hold from an earlier
				// match.
				views.userInfo.setVisibility(View.GONE);
				views.userInfo.reset();
			}
		}

		private void bindItem(int position, RankEntry rankEntry) {
			views.nameText.setTextOptimized(rankEntry.nickName);
			// The score goes in through %s and is wrapped in an orange font tag, which
			// Html.fromHtml turns into styled text.
			String scoreHtml = String
					.format("最佳成绩:<font color=\"#ff9833\">%s</font>",
							rankEntry.score);
			views.scoreText.setTextOptimized(Html.fromHtml(scoreHtml));
			// entry is the holder field that showItem has just set to rankEntry, so both refer to
			// the same object.
			views.setRank(entry.rank);
		}

		class FriendRankItemViews {
			public View root;
			public ImageView frame;
			public ImageView avatar;
			public TextView nameText;
			public TextView scoreText;
			public TextView selfTag;
			public TextView rankText;
			public ImageView rankFirst;
			public ImageView rankSecond;
			public ImageView rankThird;
			public UserInfoView userInfo;
			public boolean loaded;

			public FriendRankItemViews(View baseView) {
				root = baseView;
				frame = (ImageView) root
						.findViewById(10000013);
				avatar = (ImageView) root
						.findViewById(10000012);
				nameText = (TextView) root
						.findViewById(10000014);
				scoreText = (TextView) root
						.findViewById(10000015);
				selfTag = (TextView) root
						.findViewById(10000070);
				rankText = (TextView) root
						.findViewById(10000010);
				rankFirst = (ImageView) root
						.findViewById(10000007);
				rankSecond = (ImageView) root
						.findViewById(10000008);
				rankThird = (ImageView) root
						.findViewById(10000009);
				userInfo = (UserInfoView) root
						.findViewById(10000128);
				loaded = false;
			}

			// Top three ranks get a medal image, the rest show the number.
			public void setRank(int rank) {
				// Ranks of zero or below skip the whole update, leaving every indicator as it was.
				if ((rank > 0) && (rankText != null)) {
					// Every indicator is hidden first because row views are reused, so only the
					// one chosen below stays visible.
					selfTag.setVisibility(View.GONE);
					rankText.setVisibility(View.GONE);
					rankFirst.setVisibility(View.GONE);
					rankSecond.setVisibility(View.GONE);
					rankThird.setVisibility(View.GONE);
					if (rank == 1) {
						rankFirst.setVisibility(View.VISIBLE);
					} else if (rank == 2) {
						rankSecond.setVisibility(View.VISIBLE);
					} else if (rank == 3) {
						rankThird.setVisibility(View.VISIBLE);
					} else {
						rankText.setText(String.valueOf(rank));
						rankText.setVisibility(View.VISIBLE);
					}
					// The self tag is added alongside the rank indicator when the entry's qid
					// equals the logged-in user's qid.
					if ((!TextUtils.isEmpty(selfQid)) && (!TextUtils.isEmpty(entry.qid)) &&
							(selfQid.equals(entry.qid))) {
						selfTag.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	// Scrolls the list so the bottom of the given item becomes visible.
	private void scrollToItem(int offset) {
		int headerCount = listView.getHeaderViewsCount();
		// Converts an adapter position into a child index: offset 5 with one header while position
		// 3 is first visible gives child 3.
		int offsetItem = offset + headerCount - listView.getFirstVisiblePosition();
		// getChildAt returns null for rows that are not laid out on screen, and then nothing
		// scrolls.
		View currentView = listView.getChildAt(offsetItem);
		if (currentView != null) {
			// A row bottom of 900 in a list 800 high gives offY 100, scrolled over 100 ms; rows
			// already fully visible give offY ≤ 0 and are left alone.
			int offY = currentView.getBottom() - listView.getHeight();
			if (offY > 0) {
				listView.smoothScrollBy(offY, 100);
			}
		}
	}
}
