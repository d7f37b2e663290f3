/*
 * Data holder for a list of script entries: a key, a source address, flags kept as strings, an MD5
 * value and download state used only at runtime.
 */
package com.syrenor.spn.bean;

import java.lang.ref.SoftReference;
import java.util.List;

public class WebJsBean {

    public JSBean dl_sniffer_js;

    public static class JSBean {
        public List<ItemBean> list;

        public static class ItemBean {
            public String key;
            public String js_url;
            public String is_show;
            public String is_lazy_inject;
            public String inject_url_keyword;
            public String js_md5;

            public boolean needDownLoadJs = true;
            /**
             * Transient cached script text, held through a soft reference so the garbage collector
             * can reclaim it under memory pressure.
             */
            public transient SoftReference<String> jsContent;
        }
    }
}
