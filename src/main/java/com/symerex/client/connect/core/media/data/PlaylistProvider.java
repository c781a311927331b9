/*
 * Builds a PlaybackSessionModel that holds a playlist and the item now playing. It combines values
 * the caller already has with data fetched from the EPG and on-demand sources. The caller fills a
 * Builder, calls build, and subscribes to getPlaybackSessionModel; the provider keeps that Builder
 * and reads its fields while building and running the streams. Live media resolves a channel and
 * the program airing on it, taking each from the Builder when it still matches and fetching it
 * otherwise, and yields a one-channel playlist. Any other media type resolves the current VOD,
 * then a playlist of other items placed after it, and for series content the series record.
 */
package com.symerex.client.connect.core.media.data;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.internal.operators.OperatorToObservableList;

/**
 * Provides a {@link PlaybackSessionModel} that contains current playing content details and its playlist.
 */

public class PlaylistProvider {
	/**
	 * The Builder that created this provider, held by reference and not copied, so setters called
	 * on it after build change what later calls see.
	 */
	private Builder mPlaylistBuilder;

	/**
	 * Constructor.
	 */
	private PlaylistProvider(Builder builder) {
		mPlaylistBuilder = builder;
	}

	/**
	 * Provides Observable of {@link PlaybackSessionModel} as per the {@link Builder} values.
	 */
	public Observable<PlaybackSessionModel> getPlaybackSessionModel() {
		// An empty refId fails the stream with DATA_ERROR before any branch is chosen, for live
		// and VOD alike.
		if(MobiUtil.isEmpty(mPlaylistBuilder.refId)) {
			return Observable.error(new SimpleException(ErrorType.DATA_ERROR));
		}
		// Only LIVE takes the live path; every other media type, including a null one, is handled
		// as VOD.
		if (mPlaylistBuilder.mediaType == MediaConstants.MEDIA_TYPE.LIVE) {
			return getLivePlaybackSessionModel();
		} else {
			return getVodPlaybackSessionModel();
		}
	}

	/**
	 * Provides the live {@link PlaybackSessionModel}, resolving {@link Builder#refId}
	 * either as a program id or as a channel id.
	 */
	private Observable<PlaybackSessionModel> getLivePlaybackSessionModel() {
		// isProgramId stays false unless the three-argument constructor set it, so a Builder made
		// with two arguments always resolves refId as a channel id.
		if(mPlaylistBuilder.isProgramId) {
			return getLivePlaybackSessionModelByProgramId();
		} else {
			return getLivePlaybackSessionModelByChannelId();
		}
	}

	private Observable<PlaybackSessionModel> getLivePlaybackSessionModelByChannelId() {
		// The channel comes first, then the program on it. The flatMap result selector pairs each
		// channel with each program emitted for it, so one of each gives one model. The playlist
		// holds only the channel, and the program is stored separately as the one now playing.
		return getChannelDetailsObservable(mPlaylistBuilder.refId)
			.flatMap(
				new Func1<ContentData, Observable<ContentData>>() {
					@Override
					public Observable<ContentData> call(ContentData channel) {
						// getChannelData gives the Channel behind the ContentData, which selects
						// the Channel overload; that overload errors when the Channel is null and
						// no cached program is airing.
						return getProgramDetailsObservable(channel.getChannelData());
					}
				},
				new Func2<ContentData, ContentData, PlaybackSessionModel>() {
					@Override
					public PlaybackSessionModel call(ContentData channel, ContentData program) {
						PlaybackSessionModel playbackSessionModel = new PlaybackSessionModel();
						playbackSessionModel.setMediaType(mPlaylistBuilder.mediaType);
						List<ContentData> playlist = new ArrayList<>();
						playlist.add(channel);
						playbackSessionModel.setPlayList(playlist);
						playbackSessionModel.setCurrentPlayingProgram(program);
						return playbackSessionModel;
					}
				});
	}

	private Observable<PlaybackSessionModel> getLivePlaybackSessionModelByProgramId() {
		// This runs in the reverse order of the channel path: the program is resolved from refId,
		// and its channel_id then drives the channel lookup. The model has the same shape, with
		// one channel in the playlist and the program as current.
		return getProgramDetailsObservable(mPlaylistBuilder.refId)
			.flatMap(
				new Func1<ContentData, Observable<ContentData>>() {
					@Override
					public Observable<ContentData> call(ContentData program) {
						return getChannelDetailsObservable(program.getProgramData().channel_id);
					}
				},
				new Func2<ContentData, ContentData, PlaybackSessionModel>(){
					@Override
					public PlaybackSessionModel call(ContentData program, ContentData channel) {
						PlaybackSessionModel playbackSessionModel = new PlaybackSessionModel();
						playbackSessionModel.setMediaType(mPlaylistBuilder.mediaType);
						List<ContentData> playlist = new ArrayList<>();
						playlist.add(channel);
						playbackSessionModel.setPlayList(playlist);
						playbackSessionModel.setCurrentPlayingProgram(program);
						return playbackSessionModel;
					}
				});
	}

	/**
	 * Provides the channel by checking if {@link Builder} already has a channel
	 * whose id is equal to the given channel id.
	 * If not, the channel details are requested from {@link EpgData}.
	 */
	private Observable<ContentData> getChannelDetailsObservable(String channelId) {
		ContentData channel = mPlaylistBuilder.channel;
		// The cached channel is reused only when its id is valid and equals the requested id. For
		// example, a cached channel "12" serves a request for "12", while a request for "13" goes
		// to EpgData.
		if(channel != null && MobiUtil.isValid(channel.getId()) && channel.getId().equals(channelId)) {
			return Observable.just(channel);
		} else {
			// EpgData emits Channel objects, and each is wrapped in a ContentData so both branches
			// emit the same type.
			return EpgData.getInstance().getChannelDetailsObservable(channelId).flatMap(
				new Func1<Channel, Observable<ContentData>>() {
					@Override
					public Observable<ContentData> call(Channel channel) {
						return Observable.just(new ContentData(channel));
					}
				}
			);
		}
	}

	/**
	 * Provides {@link Program} by checking {@link Builder#currentProgram} is currently playing or not.
	 * if {@link Builder#currentProgram} is not currently playing then try to find latest program
	 * for the given channel.
	 */
	private Observable<ContentData> getProgramDetailsObservable(Channel channel) {
		ContentData program = mPlaylistBuilder.currentProgram;
		long currentTimeSeconds = DateTimeHelper.getCurrentTimeSeconds();
		// The Builder program is reused only while it airs, and both bounds are strict: with
		// start_time 1000 and end_time 2000, a current time of 1000 or 2000 triggers a fresh
		// fetch. The program is not compared with the given channel.
		if (program != null && program.getProgramData().start_time < currentTimeSeconds &&
			currentTimeSeconds < program.getProgramData().end_time) {
			return Observable.just(program);
		} else {
			if (channel == null) {
				return Observable.error(new SimpleException(ErrorType.DATA_ERROR));
			} else {
				// Otherwise the latest program on the channel comes from EpgData and is wrapped as
				// ContentData.
				return EpgData.getInstance().getLatestProgramObservable(channel).flatMap(
					new Func1<Program, Observable<ContentData>>() {
						@Override
						public Observable<ContentData> call(Program program) {
							return Observable.just(new ContentData(program));
						}
					}
				);
			}
		}
	}

	private Observable<ContentData> getProgramDetailsObservable(String programId) {
		ContentData program = mPlaylistBuilder.currentProgram;
		long currentTimeSeconds = DateTimeHelper.getCurrentTimeSeconds();
		// This uses the same airing-time test as the Channel overload. Reuse depends only on the
		// time window, so a cached program that is airing is returned without comparing its id
		// with programId.
		if (program != null && program.getProgramData().start_time < currentTimeSeconds &&
			currentTimeSeconds < program.getProgramData().end_time) {
			return Observable.just(program);
		} else {
			if (MobiUtil.isEmpty(programId)) {
				return Observable.error(new SimpleException(ErrorType.DATA_ERROR));
			} else {
				// EpgData returns a Single here. It is mapped to ContentData and turned into an
				// Observable so both branches share one return type.
				return EpgData.getInstance().getProgramDetailsSingle(programId).flatMap(
					new Func1<Program, rx.Single<ContentData>>() {
						@Override
						public rx.Single<ContentData> call(Program program) {
							return rx.Single.just(new ContentData(program));
						}
					}
				).toObservable();
			}
		}
	}

	/**
	 * Provides Observable of {@link PlaybackSessionModel} with data provided in {@link Builder}.
	 * The current VOD is placed first in the playlist; for series content the series details are added.
	 */
	private Observable<PlaybackSessionModel> getVodPlaybackSessionModel() {
		// first() keeps only the first VOD emitted, and under RxJava it fails with
		// NoSuchElementException if the source completes empty. The playlist is then fetched for
		// that VOD, and the result selector combines the two.
		return getCurrentVodDetailsObservable().first().flatMap(
			new Func1<ContentData, Observable<List<ContentData>>>() {
				@Override
				public Observable<List<ContentData>> call(ContentData currentPlayingVod) {
					return getPlayListObservable(currentPlayingVod);
				}
			},
			new Func2<ContentData, List<ContentData>, PlaybackSessionModel>() {
				@Override
				public PlaybackSessionModel call(ContentData currentPlayingVod, List<ContentData> vodList) {
					PlaybackSessionModel playbackSessionModel = new PlaybackSessionModel();
					playbackSessionModel.setMediaType(mPlaylistBuilder.mediaType);
					// A playlist that MobiUtil.isValid rejects is replaced by a new list before
					// the insert below.
					if(MobiUtil.isValid(vodList)) {
						//Do nothing
					} else {
						vodList = new ArrayList<>();
					}
					// The current VOD goes to index 0, ahead of the fetched items. For example,
					// playing E3 with fetched items [E1, E2] gives [E3, E1, E2].
					vodList.add(0, currentPlayingVod);
					playbackSessionModel.setPlayList(vodList);
					return playbackSessionModel;
				}
			}).flatMap(
				new Func1<PlaybackSessionModel, Observable<PlaybackSessionModel>>() {
					@Override
					public Observable<PlaybackSessionModel> call(PlaybackSessionModel playbackSessionModel) {
						// The first playlist item is the current VOD placed above. Only SERIES
						// content triggers the extra series lookup, and that lookup updates and
						// emits the same model object.
						final List<ContentData> playlist = playbackSessionModel.getPlaylist();
						final ContentData currentPlayingEpisode =
							MobiUtil.hasFirstItem(playlist) ? playlist.get(0) : null;
						if (currentPlayingEpisode == null ||
							AppUtils.getContentType(currentPlayingEpisode) != ContentData.Type.SERIES) {
							return Observable.just(playbackSessionModel);
						}
						return getSeriesDetailsObservable(currentPlayingEpisode).flatMap(
							new Func1<ContentData, Observable<PlaybackSessionModel>>() {
								@Override
								public Observable<PlaybackSessionModel> call(final ContentData series) {
									playbackSessionModel.setCurrentPlayingSeries(series);
									return Observable.just(playbackSessionModel);
								}
							}
						);
					}
				});
	}

	/**
	 * Provides {@link Builder#currentVod} if it is not null
	 * and its id is equal to {@link Builder#refId}.
	 * Otherwise the VOD details are requested from the VOD data source.
	 */
	private Observable<ContentData> getCurrentVodDetailsObservable() {
		ContentData currentVod = mPlaylistBuilder.currentVod;
		if (currentVod != null && MobiUtil.isValid(currentVod.getId()) &&
			currentVod.getId().equals(mPlaylistBuilder.refId)) {
			return Observable.just(currentVod);
		} else {
			return ContentDataFactory.createSource(ContentData.Type.VOD).getData(mPlaylistBuilder.refId);
		}
	}

	/**
	 * Provides connect's {@link ContentData#getType()} = {@link ContentData.Type#SERIES} of
	 * currently playing episode.
	 * @param currentPlayingVod VOD asset currently playing.
	 */
	private Observable<ContentData> getSeriesDetailsObservable(ContentData currentPlayingVod) {
		ContentData seriesDetails = mPlaylistBuilder.seriesDetails;
		// Builder series details are reused whenever their id is valid; they are not checked
		// against the episode's series id.
		if (seriesDetails != null && MobiUtil.isValid(seriesDetails.getId())) {
			return Observable.just(seriesDetails);
		} else {
			if (currentPlayingVod == null) {
				return Observable.error(new SimpleException(ErrorType.DATA_ERROR));
			} else {
				// Fetches the series by the episode's series id and uses only the first item of
				// the response, typed as SERIES.
				return AppManager.getModels().getOnDemand().getSeries(
					currentPlayingVod.getSeriesId()).flatMap(
					new Func1<OnDemandResponse, Observable<ContentData>>() {
						@Override
						public Observable<ContentData> call(OnDemandResponse onDemandResponse) {
							return Observable.just(new ContentData(
								onDemandResponse.getItems().get(0), ContentData.Type.SERIES));
						}
					}
				);
			}
		}
	}

	/**
	 * Provides either series episodes or related clips.
	 */
	private Observable<List<ContentData>> getPlayListObservable(final ContentData currentPlayingVod) {
		Observable<ContentData> vodObservable;
		// A Builder playlist accepted by isValid takes precedence over any search. Otherwise the
		// playlist is searched for from the current VOD, and with neither the stream fails with
		// DATA_ERROR.
		if (MobiUtil.isValid(mPlaylistBuilder.playList)) {
			vodObservable = Observable.from(mPlaylistBuilder.playList);
		} else if (currentPlayingVod != null) {
			vodObservable = getPlaylistSearchRequestObservable(currentPlayingVod);
		} else {
			return Observable.error(new SimpleException(ErrorType.DATA_ERROR));
		}
		// Null items and any item sharing the current VOD's id are dropped, because the caller
		// inserts the current VOD at index 0 itself. The rest are gathered into one list emitted
		// on completion, which is empty when nothing remains.
		return vodObservable
			.filter(new Func1<ContentData, Boolean>() {
				@Override
				public Boolean call(ContentData vodItem) {
					//filter currently playing episode from playlist
					return vodItem != null && !vodItem.getId().equals(currentPlayingVod.getId());
				}
			})
			.lift(OperatorToObservableList.<ContentData>instance());
	}

	/**
	 * Request for series episode list.
	 */
	private Observable<ContentData> getSeriesEpisodesPlaylist(final SearchRequest episodeListRequest) {
		// Each response's items are flattened into single emissions, nulls are dropped, and each
		// remaining item is wrapped as VOD content, so several responses add up to one stream.
		return AppManager.getModels().getOnDemand().search(episodeListRequest)
			.flatMap(
				new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
					@Override
					public Observable<BaseOnDemandItem> call(OnDemandResponse onDemandResponse) {
						return Observable.from(onDemandResponse.getItems());
					}
				})
			.filter(new Func1<BaseOnDemandItem, Boolean>() {
				@Override
				public Boolean call(BaseOnDemandItem baseOnDemandItem) {
					return baseOnDemandItem != null;
				}
			})
			.map(new Func1<BaseOnDemandItem, ContentData>() {
				@Override
				public ContentData call(BaseOnDemandItem baseOnDemandItem) {
					return new ContentData(baseOnDemandItem, ContentData.Type.VOD);
				}
			});
	}

	/**
	 * Request for related clips for the VOD.
	 */
	private Observable<ContentData> getRelatedVideoPlaylist(
		final SearchRequest relatedVideoRequest) {
		// Clips whose id equals refId are dropped, so the requested item does not appear among its
		// own related clips.
		return ContentDataFactory.createSource(ContentData.Type.RELATED_CONTENT).getData(relatedVideoRequest).filter(
			new Func1<ContentData, Boolean>() {
				@Override
				public Boolean call(ContentData clip) {
					return !clip.getId().equals(mPlaylistBuilder.refId);
				}
			});
	}

	/**
	 * Fetches the playlist for the given content: the series episodes for series content,
	 * related clips for clips and music, nothing otherwise.
	 *
	 * @param currentPlayingEpisode Connect's {@link ContentData} whose series Id or id
	 *                              will be used to build the playlist request.
	 */
	private Observable<ContentData> getPlaylistSearchRequestObservable(
		final ContentData currentPlayingEpisode) {
		final Observable<ContentData> clips;
		final SearchRequest.Builder requestBuilder = new SearchRequest.Builder();
		// Every request is for VOD media; the content type of the given item then decides the
		// filters.
		requestBuilder.ofType(SearchRequest.MediaType.VOD);
		switch (AppUtils.getContentType(currentPlayingEpisode)) {
			case SERIES:
				// This selects episodes of the same series in the episode format, sorted on four
				// fields, each paired with a direction listed in the same order.
				final SearchRequest request = requestBuilder
					.applyingFilter("series_id", currentPlayingEpisode.getSeriesId())
					.applyingFilter("em_format_ssi", "episode")
					.sortBy("episode_number,original_air_date,start_of_availability,name", "desc,desc,desc,asc").build();
				clips = getSeriesEpisodesPlaylist(request);
				break;
			case CLIP:
			case MUSIC:
				// Clips and music ask for CLIP recommendations related to this item's id, with a
				// range of 0 to 10.
				requestBuilder.refId(currentPlayingEpisode.getId())
					.ofRecommendationType(SearchRequest.RecommendationType.CLIP)
					.inRange(0, 10);
				clips = getRelatedVideoPlaylist(requestBuilder.build());
				break;
			default:
				// Other content types get no playlist. The empty stream becomes an empty list
				// upstream, which leaves the current VOD alone in the playlist.
				clips = Observable.empty();
				break;
		}
		return clips;
	}

	/**
	 * Builds PlaylistProvider.
	 */
	public static class Builder {
		/**
		 * mediaType and refId come from the constructor and select the path. The other fields are
		 * optional cached values that let a lookup skip its fetch when they still match.
		 */
		private MediaConstants.MEDIA_TYPE mediaType;
		private String refId;
		private boolean isProgramId;
		private ContentData currentVod;
		private ContentData seriesDetails;
		/**
		 * When isValid accepts it, this list is used as the VOD playlist instead of a search,
		 * minus nulls and the current VOD.
		 */
		private List<ContentData> playList;
		private ContentData channel;
		/**
		 * Set by program(); both program lookups reuse it while it is airing.
		 */
		private ContentData currentProgram;

		public Builder(MediaConstants.MEDIA_TYPE mediaType, String refId) {
			this.refId = refId;
			this.mediaType = mediaType;
		}

		public Builder(MediaConstants.MEDIA_TYPE mediaType, String refId, boolean isProgramId) {
			this(mediaType, refId);
			this.isProgramId = isProgramId;
		}

		public Builder currentVod(ContentData currentVod) {
			this.currentVod = currentVod;
			return this;
		}

		public Builder seriesDetails(ContentData seriesDetails) {
			this.seriesDetails = seriesDetails;
			return this;
		}

		public Builder playList(List<ContentData> playList) {
			this.playList = playList;
			return this;
		}

		public Builder channel(ContentData channel) {
			this.channel = channel;
			return this;
		}

		public Builder program(ContentData program) {
			this.currentProgram = program;
			return this;
		}

		public PlaylistProvider build() {
			// Passes this Builder itself, so the provider and the Builder share state after build.
			return new PlaylistProvider(this);
		}
	}
}
