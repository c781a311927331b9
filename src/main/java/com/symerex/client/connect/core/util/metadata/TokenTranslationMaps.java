/*
 * Resolves named metadata tokens to display text for one ContentData item. A static, unmodifiable
 * map ties each token name to an operation that reads the item's VOD, series, program or tile
 * data, using Android string resources for localized wording. getTokenTranslator pairs that map
 * with one item in a TokenTranslator, which MetadataFormatter calls once per {token}. An unknown
 * token, or one whose source data is absent, yields null, and the formatter then drops that token.
 */
package com.symerex.client.connect.core.util.metadata;

import android.content.Context;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.guide.Channel;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.DefaultConstants;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Func1;
import rx.functions.Func2;

public class TokenTranslationMaps {
	
	/**
	 * Function of (context, item) to token text; null means the item has no value for the token.
	 */
	private interface ContentDataFormatOp extends Func2<Context, ContentData, String> {};

	private static final Map<String, ContentDataFormatOp> CONTENTDATA;
	
	static {
		// Built once at class load through an anonymous HashMap subclass, then wrapped
		// unmodifiable so the shared table cannot be changed through CONTENTDATA.
		CONTENTDATA = Collections.unmodifiableMap(new HashMap<String, ContentDataFormatOp>() {
			{
				
				put("title", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						return contentData.getTitle();
					}
					
				});

				put("season_and_episode", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						// Only plain VOD items give a value here. DefaultConstants.INTEGER_VALUE
						// marks a number as unset, so season 2 with no episode gives the
						// season-only string, and neither set gives null.
						if(contentData.getVodData() instanceof OnDemandItem) {
							final OnDemandItem onDemandItem = (OnDemandItem)contentData.getVodData();
							final int season = onDemandItem.getData().season_number;
							final int episode = onDemandItem.getData().episode_number;
							final boolean hasSeason = season != DefaultConstants.INTEGER_VALUE.intValue();
							final boolean hasEpisode = episode != DefaultConstants.INTEGER_VALUE.intValue();
							
							if(hasSeason && hasEpisode) {
								return context.getString(R.string.metadata_format_season_x_episode_y, season, episode);
							} else if(hasSeason) {
								return context.getString(R.string.metadata_format_season_x, season);
							} else if(hasEpisode) {
								return context.getString(R.string.metadata_format_episode_y, episode);
							}
						}

						return null;
					}

				});
				
				put("network", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						String network = contentData.getNetworkName();
						// The network of the program's channel from EpgData is used only when the
						// item has no network name of its own.
						if(MobiUtil.isEmpty(network) && contentData.getProgramData() != null) {
							final Channel channel = EpgData.getInstance().getChannelByID(contentData.getProgramData().channel_id);
							if(channel != null) {
								network = channel.getNetwork();
							}
						}
						
						return network;
					}

				});
				
				put("original_air_year", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						String year = null;
						
						if(contentData.getVodData() instanceof OnDemandItem) {
							final OnDemandItem item = (OnDemandItem)contentData.getVodData();
							// Series use their latest original air date instead; both fall back to
							// start of availability when the date is 0, inside getOriginalAirYear.
							year = TokenTranslationUtil.getOriginalAirYear(item.getData().original_air_date, item.getData().start_of_availability);
							
						} else if(contentData.getVodData() instanceof SeriesItem) {
							final SeriesItem item = (SeriesItem)contentData.getVodData();
							year = TokenTranslationUtil.getOriginalAirYear(item.getData().latest_original_air_date, item.getData().start_of_availability);
							
						}

						return year;
					}
					
				});
				
				put("rating", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						// The child protection rating comes from VOD or series data only; program
						// and tile items give null.
						String rating = contentData.getVodData() instanceof OnDemandItem ? ((OnDemandItem)contentData.getVodData()).getData().child_protection_rating :
							contentData.getVodData() instanceof SeriesItem ? ((SeriesItem)contentData.getVodData()).getData().child_protection_rating :
							null;
						return rating;
					}

				});
				
				put("duration", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						String duration = null;
						// Sources are tried in order VOD item, program, tile; the first present
						// one wins even if its duration is 0, which still formats as one minute.
						if(contentData.getVodData() instanceof OnDemandItem) {
							final OnDemandItem item = (OnDemandItem)contentData.getVodData();
							duration = TokenTranslationUtil.durationFromSecs(context, item.getDuration());
						} else if(contentData.getProgramData() != null) {
							final ProgramData programData = contentData.getProgramData();
							duration = TokenTranslationUtil.durationFromSecs(context, programData.duration);
						} else if(contentData.getTile() != null) {
							final Tile tile = contentData.getTile();
							duration = TokenTranslationUtil.durationFromSecs(context, tile.duration);
						}
						
						return duration;
					}

				});
				
				put("artist", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						// Only VOD items give an artist, through UIUtils.
						return contentData.getVodData() instanceof OnDemandItem ? UIUtils.getArtistName((OnDemandItem)contentData.getVodData()) : null;
					}

				});
				
				put("genre", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						List<String> genres = null;
						if(contentData.getVodData() instanceof OnDemandItem) {
							genres = ((OnDemandItem)contentData.getVodData()).getData().genre_list;
						} else if(contentData.getVodData() instanceof SeriesItem) {
							genres = ((SeriesItem)contentData.getVodData()).getData().genre_list;
						} else if(contentData.getProgramData() != null) {
							genres = contentData.getProgramData().genre_list;
						} else if(contentData.getTile() != null) {
							genres = contentData.getTile().genre_list;
						}
						
						// The chosen list passes through FilterManager's display filter before its
						// first remaining genre is taken, so the token shows at most one genre.
						genres = FilterManager.getInstance().getDisplayGenres(genres);
						
						return TokenTranslationUtil.getFirstItemInList(genres);
					}

				});
				
				put("description", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						// Uses the same VOD, series, program, tile precedence as duration, with
						// VOD read through the item's getDescription rather than its raw data.
						String description = contentData.getVodData() instanceof OnDemandItem ? ((OnDemandItem)contentData.getVodData()).getDescription() :
							contentData.getVodData() instanceof SeriesItem ? ((SeriesItem)contentData.getVodData()).getData().description :
							contentData.getProgramData() != null ? contentData.getProgramData().description :
							contentData.getTile() != null ? contentData.getTile().description :
							null;
							
						return description;
					}

				});
				
				put("time_available", new ContentDataFormatOp() {

					private static final int SECS_IN_DAY = 60 * 60 * 24;
					private static final int DAYS_IN_YEAR = 365;
					private static final int DAYS_IN_TWO_MONTHS = 60;
					private static final int DAYS_IN_MONTH = 30;
					
					@Override
					public String call(Context context, ContentData contentData) {
						String timeAvailable = null;
						
						if(contentData.getStartOfAvailability() > 0) {
							// Availability start is in epoch seconds, so the age is whole days
							// since then by server time, truncated.
							final int daysAgo = (int)((ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L - contentData.getStartOfAvailability()) / SECS_IN_DAY);
							
							// Example: 95 days gives the months string with 95 / 30 = 3; 40 days
							// the one-month string; 5 days the days string; 0 or 1 day, or a start
							// in the future, the one-day string. Items with a start of 0 or less
							// give null.
							if(daysAgo >= DAYS_IN_YEAR) {
								timeAvailable = context.getString(R.string.metadata_format_one_year_ago_from, contentData.getNetworkName());
							} else if(daysAgo >= DAYS_IN_TWO_MONTHS) {
								timeAvailable = context.getString(R.string.metadata_format_months_ago_from, daysAgo / DAYS_IN_MONTH, contentData.getNetworkName());
							} else if(daysAgo >= DAYS_IN_MONTH) {
								timeAvailable = context.getString(R.string.metadata_format_one_month_ago_from, contentData.getNetworkName());
							} else if(daysAgo > 1) {
								timeAvailable = context.getString(R.string.metadata_format_days_ago_from, daysAgo, contentData.getNetworkName());
							} else {
								timeAvailable = context.getString(R.string.metadata_format_one_day_ago_from, contentData.getNetworkName());
							}
						}
						
						return timeAvailable;
					}
					
				});

				put("start_time", new ContentDataFormatOp() {

					@Override
					public String call(Context context, ContentData contentData) {
						Long startTime = null;
						Long endTime = null;
						// Program times are used as they are; tile times are strings, and if
						// either fails to parse the token comes out null.
						if(contentData.getProgramData() != null) {
							final ProgramData progData = contentData.getProgramData();
							startTime = progData.start_time;
							endTime = progData.end_time;
						} else if(contentData.getTile() != null) { 
							try {
								startTime = Long.valueOf(contentData.getTile().start_time);
								endTime = Long.valueOf(contentData.getTile().end_time);
							} catch(NumberFormatException e) {
							}
						}
						
						
						String dateAndDuration = null;
						if(startTime != null && endTime != null) {
							final long currentTime = ServerClock.getInstance().getCurrentServerTimeMillis()/1000;
							if(startTime <= currentTime && currentTime <= endTime) {
								// While airing, the value passed is whole minutes left, at least
								// 1; 90 seconds left gives 1.
								final long timeRemainingSecs = Math.max(1, (endTime - currentTime) / 60);
								dateAndDuration = context.getString(R.string.metadata_format_now_playing_x_minutes_remaining, timeRemainingSecs);
							} else if(startTime > currentTime) {
								// Future programs show month, day and 12-hour time in US English,
								// using the default time zone; programs that have already ended
								// give null.
								final Date startDate = new Date(startTime * 1000);
								final String date = new SimpleDateFormat("MMM d", Locale.US).format(startDate);
								final String time = new SimpleDateFormat("h:mm a", Locale.US).format(startDate);
								dateAndDuration = context.getString(R.string.metadata_format_upcoming_date_at_time, date, time);
							}
						}
						
						return dateAndDuration;
					}

				});
			}
		});
	}
	
	/**
	 * Lets callers hold a one-argument token lookup without seeing the map or item behind it.
	 */
	public static abstract class TokenTranslator implements Func1<String, String>{
		
	}

	public static TokenTranslator getTokenTranslator(final Context context, final ContentData contentData) {
		return createTokenTranslator(context, contentData, CONTENTDATA);
	}
	
	/**
	 * Generic so any data type can be paired with a map of operations that accept it or a
	 * supertype; the context and data stay captured for as long as the translator is held.
	 */
	private static <T> TokenTranslator createTokenTranslator(final Context context, final T data, final Map<String, ? extends Func2<Context,? super T,String>> translationMap) {
		return new TokenTranslator() {
			
			@Override
			public final String call(String translationKey) {
				// Unknown token names return null without calling any operation.
				final Func2<Context,? super T,String> op = translationMap.get(translationKey);
				return op != null ?
						op.call(context, data) :
						null;
			}
		};
	}
}
