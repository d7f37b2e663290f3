/*
 * Routes setting-change events to observers grouped by event class. Each nested Event subclass
 * gets an integer code from typeMap, and every event stores that code when it is constructed;
 * dispatchEvent uses the code to find the TypeObservable group for the class. addObserver creates
 * a group on first use, and the group seeds observers with a value read from AppPreferences when
 * newEvent knows the type. Groups are dropped from the map once their last observer is removed.
 */
package com.syrenor.spn.event

import android.util.SparseArray
import com.syrenor.spn.event.AppPreferences.NetType
import com.syrenor.spn.locationbar.SearchEngineHelper.SearchEngine
import com.sysatro.observe.CacheData
import com.sysatro.observe.FlowObserver
import com.sysatro.observe.ObservableValue
import java.lang.reflect.Type

object SettingObservable {

    /**
     * One group per event type code, created by addObserver and removed when its observer count
     * falls to zero.
     */
    private val observers = SparseArray<ObservableValue<Event>>()

    /**
     * Gives -1 for any type that is not a nested Event subclass, which callers treat as
     * unsupported.
     */
    private fun getTypeCode(type: Type): Int {
        return typeMap[type] ?: -1
    }

    // The code of an event type is its index among all nested classes
    private val typeMap: Map<Type, Int> by lazy {
        val map = HashMap<Type, Int>()
        var i: Int = 0
        // The counter advances for every nested class, Event subclass or not, so codes are unique
        // but not consecutive; Event itself and TypeObservable take up indexes without receiving a
        // code.
        for (c in SettingObservable::class.java.classes) {
            if (c != Event::class.java && Event::class.java.isAssignableFrom(c)) {
                map[c] = i
            }
            i++
        }
        map
    }

    /**
     * Builds the current value of a setting from AppPreferences; types with no branch here, such
     * as UserInfoEvent and EmptyEvent, get null and therefore no initial value.
     */
    private fun newEvent(type: Type): Event? = when (type) {
        SearchEngineChangedEvent::class.java ->
            SearchEngineChangedEvent(AppPreferences.getSearchEngineType())
        NetworkChangedEvent::class.java ->
            NetworkChangedEvent(
                AppPreferences.getCurrentNetType(),
                AppPreferences.getCurrentNetType()
            )
        WebFontSizeEvent::class.java ->
            WebFontSizeEvent(AppPreferences.getTextSizeFloat())
        TraceModeEvent::class.java ->
            TraceModeEvent(AppPreferences.getEnableTracing())
        SettingIconEvent::class.java ->
            SettingIconEvent(AppPreferences.getHasUnreadSetting())
        AutoCollapseBottomBarEvent::class.java ->
            AutoCollapseBottomBarEvent(AppPreferences.isAutoBottomBarCollapseAllowed())
        else -> {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Event> addObserver(observer: FlowObserver<T, *>) {
        // Observers whose value type can't be resolved, or resolves to a class with no code, are
        // ignored without error.
        val type = observer.resolveValueType() ?: return
        val typeCode = getTypeCode(type)
        if (typeCode == -1) return

        val group = observers[typeCode]
            ?: TypeObservable(type, typeCode)
                .also { observers.put(typeCode, it) }
        // The unchecked cast lets a group typed on Event hold observers of a narrower subclass; it
        // holds up because the group is keyed by T's own code.
        group.observe(observer as FlowObserver<Event, *>)
    }

    fun <T : Event> removeObserver(observer: FlowObserver<T, *>) {
        val type = observer.resolveValueType() ?: return
        val typeCode = getTypeCode(type)
        if (typeCode == -1) return
        val group = observers[typeCode] ?: return
        // TypeObservable.removeObserver already drops an empty group from the map; removing an
        // absent key from a SparseArray does nothing.
        group.removeObserver(observer as FlowObserver<Event, *>)
        if (group.observerCount == 0) {
            observers.remove(typeCode)
        }
    }

    fun <T : Event> dispatchEvent(data: T) {
        // Events with no registered group are discarded; the lookup depends on code having been
        // set from typeMap at construction.
        observers[data.code]?.notifyObservers(data)
    }

    private class TypeObservable(private val typeValue: Type, private val typeCode: Int) :
        ObservableValue<Event>() {
        /**
         * Wraps the freshly built event in CacheData, or returns null when newEvent has nothing
         * for this type.
         */
        override fun createInitialValue(): CacheData<Event>? {
            return newEvent(
                typeValue
            )?.let {
                CacheData(it)
            }
        }

        override fun removeObserver(observer: FlowObserver<Event, *>) {
            super.removeObserver(observer)
            if (observerCount == 0) {
                SettingObservable.observers.remove(typeCode)
            }
        }
    }


    /**
     * code is computed once per instance, at construction, by looking the subclass up in typeMap.
     */
    abstract class Event(val code: Int)

    data class SearchEngineChangedEvent(val searchEngineType: SearchEngine) :
        Event(getTypeCode(SearchEngineChangedEvent::class.java)) {
        override fun toString(): String = "SearchEngineType(type=$searchEngineType)"
    }

    data class NetworkChangedEvent(val lastType: NetType, val curType: NetType) :
        Event(getTypeCode(NetworkChangedEvent::class.java)) {
        override fun toString(): String = "NetworkChanged(lastType=$lastType, curType=$curType)"
    }

    data class WebFontSizeEvent(val size: Int) :
        Event(getTypeCode(WebFontSizeEvent::class.java)) {
        override fun toString(): String = "WebFontSizeChanged(size=$size)"
    }

    data class TraceModeEvent(val isTrace: Boolean) :
        Event(getTypeCode(TraceModeEvent::class.java)) {
        override fun toString(): String = "TraceModeChanged(isTrace=$isTrace)"
    }

    data class SettingIconEvent(val hasRedPoint: Boolean) :
        Event(getTypeCode(SettingIconEvent::class.java)) {
        override fun toString(): String = "SettingIconChange(hasRedPoint=$hasRedPoint)"
    }

    data class UserInfoEvent(var uid: String?) :
        Event(getTypeCode(UserInfoEvent::class.java)) {
        override fun toString(): String = "UserInfoUid(uid=$uid)"
    }

    /**
     * Carries no data; only its type code tells observers which event fired.
     */
    class EmptyEvent : Event(getTypeCode(EmptyEvent::class.java))

    data class AutoCollapseBottomBarEvent(val isEnable: Boolean) :
        Event(getTypeCode(AutoCollapseBottomBarEvent::class.java)) {
        override fun toString(): String = "AutoCollapseBottomBar(enable=$isEnable)"
    }

}
