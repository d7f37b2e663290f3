package com.calmeto.main.search.bean;

import java.util.List;

/**
 * One row of the suggestion list: type 0 is a plain suggestion (sugStr); types 1 to 3 are cards
 * (large video, video strip, square) holding the server's results in list.
 */
public class SugSearchBean {
    private int type;
    private String sugStr;
    private List<ListBean.ResBean> list;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSugStr() {
        return sugStr;
    }

    public void setSugStr(String sugStr) {
        this.sugStr = sugStr;
    }

    public List<ListBean.ResBean> getList() {
        return list;
    }

    public void setList(List<ListBean.ResBean> list) {
        this.list = list;
    }

    /**
     * Gson target for one element of the server's suggestion "list": its card type and results.
     */
    public static class ListBean {
        private String type;
        private List<ResBean> res;

        public String getType() {
            return type;
        }

        public List<ResBean> getRes() {
            return res;
        }

        public static class ResBean {
            private String title;
            private String img;
            private String author;
            private String site;
            private String target;

            public String getTitle() {
                return title;
            }

            public String getImg() {
                return img;
            }

            public String getAuthor() {
                return author;
            }

            public String getSite() {
                return site;
            }

            public String getTarget() {
                return target;
            }
        }
    }
}
