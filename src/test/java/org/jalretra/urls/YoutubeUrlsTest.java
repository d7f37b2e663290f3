/*
 * Checks the YouTube URL helpers: getting the video id from a query parameter in any position,
 * short youtu.be links, the query helper's empty result, and the channel/search and video
 * classifiers.
 */
package org.jalretra.urls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YoutubeUrlsTest {
    @Test
    public void watchEmbedAndShortUrlsGiveTheMobileWatchUrl() {
        // The v parameter is found between other parameters, and the rest of the query is dropped
        // from the mobile watch address.
        assertEquals("https://m.youtube.com/watch?v=abc123",
                YoutubeUrls.getYoutubeVideoUrl("https://www.youtube.com/watch?feature=share&v=abc123&t=10"));
        // video_id is accepted in place of v.
        assertEquals("https://m.youtube.com/watch?v=xyz",
                YoutubeUrls.getYoutubeVideoUrl("https://www.youtube.com/get_video_info?video_id=xyz"));
        // With no video id parameter, the result is an empty string rather than null.
        assertEquals("", YoutubeUrls.getYoutubeVideoUrl("https://www.youtube.com/watch?list=PL1"));
        assertEquals("https://m.youtube.com/watch?v=q1", YoutubeUrls.getShortYoutubeUrl("https://youtu.be/x?v=q1"));
        // A short link with no v parameter gives back only its path segment, not a full watch
        // address.
        assertEquals("dQw4w9WgXcQ", YoutubeUrls.getShortYoutubeUrl("https://youtu.be/dQw4w9WgXcQ"));
        assertEquals("", UrlParams.getQueryParam("https://a.example/p", "v"));
        // A results path with a search query counts as channel-or-search.
        assertTrue(YoutubeUrls.isYoutubeChannelOrSearchUrl("https://m.youtube.com/results?search_query=cats"));
        assertFalse(YoutubeUrls.isYoutubeVideoUrl("https://m.youtube.com/channel/UC1"));
    }
}
