/*
 * Holds one search suggestion: a score, a list of result beans, a title, a URL, a summary and a
 * type. The title, URL and type setters reject null through Kotlin's not-null checks, so the
 * empty-string defaults and the DEFAULT type set by the constructor can only be replaced by
 * non-null values. Score and res have no such check, and res stays null until setRes is called.
 */
package com.syrenor.spn.suggest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.calmeto.main.search.bean.SugSearchBean;

import java.util.List;

public final class SearchSuggestion {
  private int score;

  private List<? extends SugSearchBean.ListBean.ResBean> res;

  private String title = "";

  private String url = "";

  private String summary = "";

  private SearchSuggestion.SuggestType type;

  public SearchSuggestion() {
    type = SuggestType.DefaultType.DEFAULT;
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(String title) {
    Intrinsics.checkNotNullParameter(title, "<set-?>");
    this.title = title;
  }

  public final String getUrl() {
    return url;
  }

  public final void setUrl(String url) {
    Intrinsics.checkNotNullParameter(url, "<set-?>");
    this.url = url;
  }

  public final SuggestType getType() {
    return type;
  }

  public final void setType(SuggestType type) {
    Intrinsics.checkNotNullParameter(type, "<set-?>");
    this.type = type;
  }

  public final int getScore() {
    return score;
  }

  public final void setScore(int score) {
    this.score = score;
  }

  /**
   * Casts the wildcard list to a concrete element type with an unchecked cast, so callers get a
   * plain List view of the same object.
   */
  public final List<SugSearchBean.ListBean.ResBean> getRes() {
    return (List) res;
  }

  public final void setRes(List<? extends SugSearchBean.ListBean.ResBean> res) {
    this.res = res;
  }

  /**
   * The private constructor is reached only through the marker constructor, so subclasses must
   * pass a marker (DefaultType passes null) to build an instance.
   */
  public abstract static class SuggestType {
    private SuggestType() {}

    public SuggestType(DefaultConstructorMarker marker) {
      this();
    }

    public static final class DefaultType extends SearchSuggestion.SuggestType {
      public static final DefaultType DEFAULT = new DefaultType();

      private DefaultType() {
        super((DefaultConstructorMarker) null);
      }
    }
  }
}
