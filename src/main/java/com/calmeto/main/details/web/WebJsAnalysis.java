/*
 * Parses a JSON object that arrives as an HTML-escaped, quote-wrapped string into a ParseResult
 * holding the duration, thumbnail, video streams and one audio URL. Each field is read in its own
 * try block, so a bad field keeps its default while the others are still filled. Only a failure to
 * unescape, trim or parse the outer object makes parseHtml return null.
 */
package com.calmeto.main.details.web;

import com.common.unit.DebugConfig;
import com.common.unit.StreamInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebJsAnalysis {

    public WebJsAnalysis() {
    }

    public ParseResult parseHtml(String html){

        DebugConfig.logInfo("20201028p-WebJsAnalysis-onGetHtml-html_a->"+html);
        try {

            ParseResult parseResult = this.new ParseResult();
            String htmlDecode = StringEscapeUtils.unescapeHtml(html);
            // Drops the first and last characters, so "{...}" wrapped in quotes becomes {...}; an
            // input shorter than two characters throws here and ends in the null return.
            htmlDecode = htmlDecode.substring(1,htmlDecode.length()-1);//去除双引号

            //解析出主要信息
            JSONObject jsonObject = new JSONObject(htmlDecode);
            try{//时长
                // duration is read as a string and then parsed; a non-numeric value leaves the
                // long at 0.
                parseResult.duration = Long.parseLong(jsonObject.optString("duration","0"));
            } catch( NumberFormatException e ) {
                e.printStackTrace();
            }

            try{//缩略图
                parseResult.thumb = jsonObject.optString("thumb","");
            }catch ( Exception e ){
                e.printStackTrace();
            }

            try{//视频链接
                JSONArray jsonArray = jsonObject.optJSONArray("videos");
                // A missing "videos" key makes optJSONArray return null, so the loop throws into
                // the catch below and videos stays empty.
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject video = jsonArray.optJSONObject(i);
                    String quality = video.optString("quality","0");
                    String urlVideo = video.optString("url","0");
                    int quality_int = 0;
                    try{
                        // Example: "720p" gives 720, and "1080P" is lower-cased to 1080p, giving
                        // 1080; a quality such as "hd" fails to parse and that entry is skipped.
                        quality_int = Integer.parseInt(quality.toLowerCase().replace("p",""));
                    }catch ( Exception e ){
                        e.printStackTrace();
                        continue;
                    }
                    StreamInfo videoStream = new StreamInfo(urlVideo,quality,quality_int);
                    parseResult.videos.add(videoStream);
                }
            }catch ( Exception e ){
                e.printStackTrace();
            }

            try{//音频链接，只取第一个
                JSONArray jsonArray = jsonObject.optJSONArray("audios");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject audio = jsonArray.optJSONObject(i);
                    String urlVideo = audio.optString("url","");
                    // An entry with no url gives an empty string, fails this check and is
                    // skipped.
                    if(urlVideo!=null&&!urlVideo.equals("")){
                        parseResult.audioUrl = urlVideo;
                        break;
                    }
                }
            }catch ( Exception e ){
                e.printStackTrace();
            }

            DebugConfig.logInfo("20201028p-WebJsAnalysis-onGetHtml-99->");

            return parseResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public class ParseResult{
        public String videoId;
        public long  duration;
        public String audioUrl;
        public String thumb;
        public List<StreamInfo> videos = new ArrayList<>();
    }
}
