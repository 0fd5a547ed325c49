/*
 * Keeps an in-memory map of Content objects keyed by cloud object id, fills it from Parse queries
 * on the "Content" class, and builds the matching Content subclass for a ContentType. getContent
 * builds one or two sub-queries from bit flags, ORs them, sorts by usage_count and caps the
 * result, then on success replaces the whole cache with the results before handing them to the
 * callback. getInstance and getContentList read only from that cache, so an id returns nothing
 * until a fetch or cacheContent has stored it.
 */
package com.ixretec.android.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ixretec.android.explore.ExploreContentCallback;
import com.ixretec.android.log.Logger;
import com.ixretec.android.user.WakeMeUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class ContentManagerImpl
	implements ContentManager {

	private WakeMeUser currentUser;
	/**
	 * Keyed by the Parse object id of each content item.
	 */
	private Map<String, Content> cachedContent = new HashMap<>();


	@Inject
	public ContentManagerImpl(WakeMeUser user) {
		this.currentUser = user;
	}


	@Override
	public void cacheContent(Content content) {

		// Content without an object id is skipped, since that id is the map key.
		if (!TextUtils.isEmpty(content.getObjectId())) {
			cachedContent.put(content.getObjectId(), content);
		}
	}


	/**
	 * Logs at verbose level when the key was found and at error level when it was absent; returns
	 * null in that case.
	 */
	public Content removeContentFromCache(String key) {

		Content result = cachedContent.remove(key);

		if (result != null) {
			Logger.v("cloud alarm removed from cachedContent [%s]", key);
		}
		else {
			Logger.e("tried to removeContent a non cached cloud object [%s]", key);
		}

		return result;
	}


	@Override
	public Content getInstance(String contentUid) {
		return getContentFromCache(contentUid);
	}


	@Override
	public Content createNewInstanceFromType(ContentDescription contentDesc) {
		// Passes an empty id and no cloud object, so the instance is unsaved; fromInt indexes
		// ContentType.values(), so the description's type must be a valid ordinal.
		return createNewInstanceFromType(ContentType.fromInt(contentDesc.getType()), "", contentDesc, null);
	}


	@Override
	public Content createNewInstanceFromType(ContentType type,
											 String contentUid, ContentDescription metaData,
											 ParseObject cloudObject) {

		Content content;

		switch (type) {
			case Youtube:
				content = new YoutubeContent(contentUid, metaData, cloudObject);
				break;

			case Video:
				content = new VideoContent(contentUid, metaData, cloudObject);
				break;

			case Audio:
				content = new AudioContent(contentUid, metaData, cloudObject);
				break;

			case WakeClip:
				content = new ClipContent(contentUid, metaData, cloudObject);
				break;

			// Default, NA and any other type get a DeviceAlarmContent, which ignores the id,
			// metadata and cloud object.
			default:
				content = new DeviceAlarmContent();
				break;
		}
		return content;
	}


	@Override
	public void deleteContent(Content content) {

		// Evicts before deleting so later getInstance lookups no longer return this item; delete
		// gets no callback.
		removeContentFromCache(content.getObjectId());
		content.delete(null);
	}


	@Nullable
	private Content getContentFromCache(String key) {

		// Null or empty keys short-circuit to null without touching the map.
		return TextUtils.isEmpty(key) ? null : cachedContent.get(key);
	}


	@Override
	public void getContent(final ExploreContentCallback callback, int fkDataSource) {

		List<ParseQuery<ParseObject>> queries = new ArrayList<>();

		// bit 2: public content
		if ((fkDataSource & PUBLIC) > 0) {
			queries.add(getParseQueryPublic());
		}

		// bit 1: content created by the current user
		if ((fkDataSource & MY) > 0) {
			queries.add(getParseQueryMy());
		}

		// With both flags set, e.g. PUBLIC | MY, this matches content that is public or was
		// created by the current user.
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);

		mainQuery.orderByDescending("usage_count");
		// Most-used content first, at most 100 rows.
		mainQuery.setLimit(100);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> scoreList, ParseException e) {

				if (e == null) {
					Logger.d();
					if (callback != null) {
						// createContentObjects clears the cache, so items from an earlier fetch
						// are dropped.
						callback.onResult(createContentObjects(scoreList), null);
					}
				}
				else {

					Logger.e(e.getMessage());

					if (callback != null) {
						// On failure the callback gets a null list and the exception message, and
						// the cache is left as it was.
						callback.onResult(null, e.getMessage());
					}
				}
			}
		});
	}


	@NonNull
	private ParseQuery<com.parse.ParseObject> getParseQueryMy() {

		ParseQuery<com.parse.ParseObject> stateQuery = ParseQuery.getQuery("Content");
		// Matches on the mobile number of the injected current user.
		stateQuery.whereEqualTo("creator_mobile", currentUser.getMobile());
		return stateQuery;
	}


	@NonNull
	private ParseQuery<com.parse.ParseObject> getParseQueryPublic() {

		ParseQuery<com.parse.ParseObject> stateQuery = ParseQuery.getQuery("Content");
		// A privacy value of 0 marks public content.
		stateQuery.whereEqualTo("privacy", 0);
		return stateQuery;
	}


	private List<Content> createContentObjects(List<ParseObject> scoreList) {

		// Clearing first makes the cache mirror exactly the latest result list.
		cachedContent.clear();
		List<Content> resultsList = new ArrayList<>(scoreList.size());

		for (ParseObject cloudObject : scoreList) {
			ContentDescription desc = new ContentDescription(cloudObject);
			ContentType type = ContentType.fromInt(desc.getType());
			Content content = createNewInstanceFromType(type, cloudObject.getObjectId(), desc, cloudObject);
			resultsList.add(content);
			// The key is the content's own id, which here came from cloudObject.getObjectId().
			cachedContent.put(content.getObjectId(), content);
		}
		return resultsList;
	}


	@Override
	public List<Content> getContentList() {

		// Returns a new list of the cached values in HashMap order, not the query's usage order.
		List<Content> resultsList = new ArrayList<>(cachedContent.size());
		resultsList.addAll(cachedContent.values());
		return resultsList;
	}
}
