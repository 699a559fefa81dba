/*
 * Models an ordered list of audio tracks with a current position and the repeat and shuffle rules
 * that choose what plays next, plus three helpers that produce or persist such lists. Screens
 * describe tracks with four parallel string arrays (files, titles, descriptions, types), turned
 * into tracks by tracksOf. When a type marks a podcast feed, the expander downloads the feed over
 * HTTP and parses its RSS with a namespace-aware pull parser. Its episodes then replace that
 * entry. The loader writes a whole playlist, including position and modes, to a private JSON file
 * and rebuilds it later. The expander and loader keep a volatile state so another thread can
 * cancel them.
 */
package com.mivorio.dev546104.app988353;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks a screen plays, with the current track and the repeat and shuffle modes. A screen
 * builds a fixed playlist with {@link PlaylistBuilder}; a playlist with podcast feed entries is
 * expanded by {@link PlaylistExpander} and saved and loaded by {@link PlaylistLoader}. The id names
 * the playlist across those copies; title, description, imageUrl, author and link are the podcast
 * channel's.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceTrigger {
        MANUAL,
        END_OF_TRACK
    }

    /**
     * The assets folder that holds the asset tracks.
     */
    static final String ASSETS_FOLDER = "audio";

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String folder = ASSETS_FOLDER;
    public PlaylistType type;
    /**
     * The screen that owns the playlist; the playback notification opens it.
     */
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Public and mutable, so every index method checks bounds against the list's current size
     * instead of trusting currentIndex.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex, next, previous and shuffle change it, and the
     * loader also reads it directly.
     */
    private int currentIndex = -1;

    /**
     * Package-private: code outside the package gets playlists from the builder, the expander or
     * the loader.
     */
    Playlist(String id) {
        this.id = id;
    }

    /**
     * Playlists hold no shared state, so there is nothing to check before comparing two of them.
     */
    public static void validate() {
    }

    /**
     * Whether the arrays name a podcast feed, which only an expansion turns into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only type names matter, and the loop stops at the shorter array: with types {ASSET,
        // PODCAST_FEED} and a single file, the feed type has no file and the result is false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tracks the four parallel arrays describe; a missing title or description is empty and a
     * missing type is an asset.
     */
    static List<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // files decides the count; shorter arrays fill in defaults and longer ones are cut. With 3
        // files, 2 titles and no types, the third title is "" and all three are ASSET. A type name
        // that matches no TrackType makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    i < types.length ? AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.ASSET));
        }
        return tracks;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null, so callers need no separate bounds check.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Always false while no track is current, because -1 never passes isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The first track equal to the item in every field, -1 if none.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Linear scan; null items and items with a null uri are skipped, and a null argument never
        // matches.
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            if (item != null && item.uri != null && item.uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; otherwise the last
     * track is followed by the first, reshuffled in SHUFFLE mode, unless repeat is OFF.
     *
     * @return whether there is a track to play: false only at the end with repeat OFF, or when
     * the playlist is empty; the current index is then left as it was.
     */
    public boolean next(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at the end of a track; a MANUAL skip still moves on and, since
        // ONE_TRACK is not OFF, wraps at the end. The validity check sends a playlist with no
        // current track on to index 0.
        if (trigger == AdvanceTrigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Trace with three tracks and ALL_TRACKS: -1 gives 0, then 1, then 2; from 2 this gives 3,
        // past the end, so the list wraps to 0. With repeat OFF, that call returns false and 2
        // stays current.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The reshuffle comes before next is set to 0, so the new round starts from the
                // first track of the new order.
                shuffle();
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous track. Before the first comes the last, unless repeat is OFF, when the
     * first track stays current.
     *
     * @return false only when the playlist is empty.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 (no current track) this gives -2, which also takes the branch below.
        int previous = currentIndex - 1;
        if (previous < 0) {
            // With 4 tracks and index 0, repeat OFF keeps 0 and any other mode goes to 3.
            previous = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new place.
     */
    public void shuffle() {
        // Captured before the reorder, so its new position can be found afterwards; with no
        // current track the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                // Compares identity, not equals, so among equal duplicates the object that was
                // current is the one found.
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Whether the other playlist is a copy of this one: it has the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, and a playlist with a null id does not
        // even match itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other playlist holds the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Uses List.equals: same size and pairwise AudioItem.equals in order, so the same tracks
        // in a different order do not match.
        return other == this || (other != null && items.equals(other.items));
    }

    /**
     * Whether the object is a copy of this playlist with the same tracks in the same order.
     */
    public boolean matches(Object o) {
        // Null and non-playlist objects give false.
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return isSameAs(other) && hasSameOrder(other);
    }

    /**
     * Builds a fixed playlist, usually from a screen's four resource arrays. Name becomes the
     * playlist's id.
     */
    public static class PlaylistBuilder {
        public String name;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        /**
         * Collects tracks across fromResources calls, which each append.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The context is the owning screen unless className says otherwise.
         */
        public PlaylistBuilder(Context context) {
            // When built from an Activity, the playlist names that screen until className is set
            // otherwise.
            className = context.getClass().getName();
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Appends: calling twice yields both sets of arrays' tracks, in call order.
            tracks.addAll(tracksOf(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            // Each build gives a new Playlist with its own list, but that list holds the same
            // AudioItem objects as every other build from this builder.
            Playlist playlist = new Playlist(name);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Turns a screen's resource arrays into a playlist, each podcast feed entry replaced by its
     * episodes: the feed is fetched over HTTP and every RSS item with an enclosure becomes a remote
     * track. The channel's title, description, image, author and link replace those copied in from
     * the playlist being expanded. Runs on the caller's thread; cancel() may come from another.
     */
    public static class PlaylistExpander {
        /**
         * Picks the first standalone run of exactly four digits; a day or a time such as 10:00:00
         * is made of shorter runs and does not match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
        /**
         * Compared exactly against getNamespace(); an author element under any other namespace URI
         * is not read.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String folder = ASSETS_FOLDER;
        public PlaylistType type;
        /**
         * The screen that owns the playlist, kept so the playback notification still opens it.
         */
        public String className;
        /**
         * Tracks placed before those the arrays add.
         */
        public List<AudioItem> items = new ArrayList<AudioItem>();
        private final String id;
        /**
         * Volatile so a cancel() from another thread is seen by the loops that poll isCancelled().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the arrays' tracks. A feed that cannot be fetched or read fails the expansion, and
         * build() then gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call turns it into a no-op that leaves items unchanged.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Works on a copy seeded with items, so the preset tracks stay first and items is
            // replaced only once, at the end.
            List<AudioItem> tracks = new ArrayList<AudioItem>(items);
            boolean failed = false;
            for (AudioItem entry : tracksOf(files, titles, descriptions, types)) {
                // Checked between entries; while a feed is being read, readFeed also checks it on
                // every parser event.
                if (isCancelled()) {
                    break;
                }
                if (entry.trackType != AudioItem.TrackType.PODCAST_FEED) {
                    tracks.add(entry);
                    continue;
                }
                try {
                    addEpisodes(entry.uri, tracks);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failing feed stops the remaining entries; tracks gathered so far still
                    // reach items, but FAILED makes build() return null.
                    failed = true;
                    break;
                }
            }
            // Assigned after a cancel or failure too, so items may hold a partial list.
            items = tracks;
            // Keeps a cancel that arrived during the loop from being overwritten by FINISHED or
            // FAILED.
            if (!isCancelled()) {
                state = failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private void addEpisodes(String feedUrl, List<AudioItem> tracks) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                int code = connection.getResponseCode();
                // Any final status other than 200 fails the whole expansion, with the code in the
                // message.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing lets getNamespace tell RSS's own elements apart from iTunes
                // elements with the same local name, such as author.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the feed's XML
                // declaration.
                parser.setInput(in, null);
                readFeed(parser, tracks);
            } catch (XmlPullParserException e) {
                // Wrapped as IOException, so addTracks handles network and format failures the
                // same way.
                throw new IOException("Unreadable feed " + feedUrl, e);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Walks events as a small state machine: a non-null episode means inside an item, inImage
         * means inside the channel image, and anything else is channel level. Episodes are
         * collected apart and appended after the loop, once the channel's title and author are
         * known and can be filled in.
         */
        private void readFeed(XmlPullParser parser, List<AudioItem> tracks)
                throws XmlPullParserException, IOException {
            String channelTitle = null;
            String channelAuthor = null;
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            String episodeUrl = null;
            String pubDate = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                // RSS's own elements have no namespace; of the iTunes ones only the author is read.
                String namespace = parser.getNamespace();
                // For namespaced elements name stays null, so none of the RSS name checks below
                // can match them.
                String name = "".equals(namespace) ? parser.getName() : null;
                boolean itunesAuthor = ITUNES.equals(namespace) && "author".equals(parser.getName());
                // Only item and image end tags matter; an element read with nextText() leaves the
                // parser on its own end tag, which the loop's next() then steps past unseen.
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // An item without an enclosure url is dropped, as it has nothing to play.
                        if (episodeUrl != null) {
                            episode.uri = episodeUrl;
                            episode.year = yearOf(pubDate);
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    // Each item starts fresh, so a url or date from the previous item cannot carry
                    // over.
                    episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                    episodeUrl = null;
                    pubDate = null;
                } else if (episode != null) {
                    if ("enclosure".equals(name)) {
                        episodeUrl = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if (itunesAuthor) {
                        episode.artist = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        // Kept raw; yearOf only searches it for a four-digit run.
                        pubDate = parser.nextText();
                    }
                } else if ("image".equals(name)) {
                    // While inside the image, its own title and link fall into the inImage branch
                    // and cannot overwrite the channel's; only its url is kept.
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(name)) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    // Held in a local and applied after the loop only if found, so a feed with no
                    // channel title keeps the title already set.
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    // Description and link replace the expander's fields at once, each time one
                    // appears at channel level.
                    description = parser.nextText().trim();
                } else if ("link".equals(name)) {
                    link = parser.nextText().trim();
                } else if (itunesAuthor) {
                    channelAuthor = parser.nextText().trim();
                }
            }
            // With several feeds, each run overwrites title and author in turn, so the expander
            // ends with the last feed's values.
            if (channelTitle != null) {
                title = channelTitle;
            }
            if (channelAuthor != null) {
                author = channelAuthor;
            }
            for (AudioItem item : episodes) {
                // Episodes with no iTunes author of their own take the channel's, or the author
                // already set when the feed names none; all take this feed's title as album.
                if (item.artist == null) {
                    item.artist = author;
                }
                item.album = title;
            }
            tracks.addAll(episodes);
        }

        private static String yearOf(String date) {
            // A null pubDate, or one with no four-digit run, gives a null year.
            Matcher matcher = YEAR.matcher(date != null ? date : "");
            return matcher.find() ? matcher.group(1) : null;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Only FAILED and CANCELLED block a result; an expander that never ran addTracks still
            // builds a playlist holding just the preset items.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.folder = folder;
            playlist.type = type;
            playlist.className = className;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next isCancelled check; an HTTP call already started is not
            // interrupted.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, or loads one saved there. The file
     * carries the time it was saved, read into timestamp by load(). A manager may set state to
     * CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so a manager on another thread can set CANCELLED; load() looks at it
         * only at its start and before marking FINISHED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, kept between load() and getPlaylist(), so the playlist is only built
         * when asked for.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * Use this constructor before save(); the no-argument one is for load().
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is not JSON leaves the loader FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                // A loader cancelled before starting returns without reading and without an
                // exception.
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                // Reads from the app's private files folder; a missing file's
                // FileNotFoundException is an IOException and fails the loader like any read
                // error.
                text = read(context.openFileInput(filename));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text);
                // A missing or non-numeric timestamp is also a JSONException, so such a file
                // counts as not a saved playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                json = null;
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
            // A cancel that arrived while reading stays CANCELLED, although json and timestamp are
            // already set.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * The playlist the loaded file holds, null before a load.
         *
         * @throws IOException when the file's playlist is incomplete.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsed once and cached, so later calls return the same object; a loader built around
            // a playlist returns that playlist without reading a file.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Unreadable playlist", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Recorded in the loader and in the file alike, so a later load of this file reads
                // back the same value.
                timestamp = System.currentTimeMillis();
                // Encoded as UTF-8 to match the decoding in read().
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved", e);
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Gathers the whole stream before decoding, so a multi-byte UTF-8 character split
                // across 4096-byte chunks still decodes intact.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json drops a key put with a null value, so null fields are simply absent from
            // the file.
            o.put("timestamp", timestamp);
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("imageUrl", p.imageUrl);
            o.put("author", p.author);
            o.put("link", p.link);
            o.put("folder", p.folder);
            o.put("type", p.type != null ? p.type.name() : null);
            o.put("className", p.className);
            // The modes are stored by enum name and read back with valueOf.
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("trackType", item.trackType.name());
                items.put(i);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist(text(o, "id"));
            p.title = text(o, "title");
            p.description = text(o, "description");
            p.imageUrl = text(o, "imageUrl");
            p.author = text(o, "author");
            p.link = text(o, "link");
            p.folder = text(o, "folder");
            String type = text(o, "type");
            p.type = type != null ? PlaylistType.valueOf(type) : null;
            p.className = text(o, "className");
            // getString and getJSONArray throw JSONException for a missing key: the modes and the
            // items are required, while every text field is optional.
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            JSONArray items = o.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject i = items.getJSONObject(n);
                AudioItem item = new AudioItem(text(i, "uri"), text(i, "title"), text(i, "description"),
                        AudioItem.TrackType.valueOf(i.getString("trackType")));
                item.artist = text(i, "artist");
                item.album = text(i, "album");
                item.year = text(i, "year");
                p.items.add(item);
            }
            // Set after the items are added, so setCurrentIndex checks it against the restored
            // list; an absent or out-of-range value gives -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for JSON null, so either comes back as a
            // Java null rather than as a string.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
