/*
 * Routes activity callbacks to observers registered for one activity instance, such as permission
 * results, activity results and orientation changes. Each event subclass gets an integer code from
 * its position among this object's nested classes. Observers are stored in a two-level
 * SparseArray, keyed first by an activity hash and then by that code. subscribe takes the hash
 * from the observer's configured group and creates the per-code observable when it is first
 * needed. unsubscribe and the observable's removal hook both prune entries that become empty.
 * dispatchEvent looks up the same two keys to notify observers.
 */
package com.syrenor.spn.activity

import android.content.Intent
import android.util.SparseArray
import com.syrenor.process.BaseSplashActivity
import com.sysatro.bitmap.configure
import com.sysatro.observe.FlowObserver
import com.sysatro.observe.ObservableValue as Observable
import java.lang.reflect.Type

/**
 *  Activity事件的订阅与分发
 *
 *  以activity的identityHashCode作为分组，每个Activity下按事件类型的code管理对应的观察对象。
 * */
internal object ActivityObservable {
    /** [ActivityEvent]子类与其code的映射 */
    private val typeCodes by lazy {
        // Each code is an index into this nested-class array, so every event class gets a distinct
        // code. The base class and non-event classes are skipped but still use up an index, so
        // codes need not be contiguous. The map is built on first use, which can be the first
        // construction of any event, because every subclass passes findTypeCode to the base
        // constructor.
        val classes = ActivityObservable::class.java.classes
        val result = HashMap<Type, Int>()
        classes.forEachIndexed { index, clazz ->
            if (clazz != ActivityEvent::class.java && ActivityEvent::class.java.isAssignableFrom(clazz)) {
                result[clazz] = index
            }
        }
        result
    }

    /**
     *  Activity和 [事件code到观察对象的映射] 的映射关系
     *  Activity会有多个实例，此处依靠activity的identityHashCode进行每个activity实例的区分。
     * */
    private val observablesByActivity = SparseArray<SparseArray<Observable<ActivityEvent>>>()

    /** Activity的监听事件的基类
     * @param code 事件类型对应的映射标记
     * */
    internal abstract class ActivityEvent(val code: Int)

    /** 响应 [Activity.onRequestPermissionsResult] 事件的封装类 */
    class RequestPermissionsResult(val requestCode: Int, val permissions: Array<out String>, val grantResults: IntArray) : ActivityEvent(findTypeCode(RequestPermissionsResult::class.java)) {
        override fun equals(other: Any?): Boolean {
            // Arrays are compared by content rather than by reference, so two results with equal
            // permission and grant arrays compare equal and hash alike.
            return if (this === other) true
            else if (other is RequestPermissionsResult) requestCode == other.requestCode && permissions.contentEquals(other.permissions) && grantResults.contentEquals(other.grantResults)
            else false
        }

        override fun hashCode(): Int {
            var result = requestCode
            result = 31 * result + permissions.contentHashCode()
            result = 31 * result + grantResults.contentHashCode()
            return result
        }

        override fun toString(): String {
            return "RequestPermissionsResult(requestCode=$requestCode, permissions=${permissions.contentToString()}, grantResults=${grantResults.contentToString()})"
        }
    }

    /** 响应 [Activity.onActivityResult] 事件的封装类 */
    class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?) : ActivityEvent(findTypeCode(ActivityResult::class.java)) {
        override fun equals(other: Any?): Boolean {
            return if (this === other) true
            else if (other is ActivityResult) requestCode == other.requestCode && resultCode == other.resultCode && data == other.data
            else false
        }

        /**
         * Fields are combined with the factor 31. For example, requestCode 2, resultCode 3 and
         * null data give (2*31+3)*31+0 = 2015.
         */
        override fun hashCode(): Int {
            var result = requestCode
            result = 31 * result + resultCode
            result = 31 * result + (data?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ActivityResult(requestCode=$requestCode, resultCode=$resultCode, data=$data)"
        }
    }

    /** 响应 [Configuration.orientation] 变化的事件 */
    internal class OrientationChanged(private val orientation: Int) : ActivityEvent(findTypeCode(OrientationChanged::class.java)) {
        override fun equals(other: Any?): Boolean {
            return if (this === other) true
            else if (other is OrientationChanged) orientation == other.orientation
            else false
        }

        override fun hashCode(): Int {
            return orientation
        }

        override fun toString(): String {
            return "OrientationChanged(orientation=$orientation)"
        }
    }

    /** 判断观察者是否应保留最新的事件
     * @param type 观察者监听的事件类型
     * @return [RequestPermissionsResult]和[ActivityResult]返回 `false`，其余返回 `true`
     * */
    private fun isSubscribableType(type: Type?): Boolean {
        // Returns false only for the two result events, so subscribe turns retain-latest off for
        // those types and on for every other type.
        return !(type == RequestPermissionsResult::class.java || type == ActivityResult::class.java)
    }

    /** 查找事件类型对应的[ActivityEvent.code]，找不到时返回 -1 */
    private fun findTypeCode(type: Type?) = typeCodes[type] ?: -1

    /** 订阅所属Activity的事件
     *
     * @param observer 需已绑定Activity的观察者
     * */
    fun <T : ActivityEvent> subscribe(observer: FlowObserver<T, *>) {
        // The hash is captured inside configure, whose lambda hands its argument back unchanged. A
        // zero means the observer has no group or no activity hash.
        var activityHashCode = 0
        observer.configure {
            activityHashCode = it.group?.activityHash ?: 0
            it
        }
        if (activityHashCode == 0) {
            throw IllegalArgumentException("You mas set activity in lifecycle.")
        }

        // An observer is not registered, and nothing is thrown, when its value type cannot be
        // resolved or has no code (findTypeCode returns -1).
        val type = observer.resolveValueType()
        if (type != null) {
            observer.setRetainLatest(isSubscribableType(type))
            val code = findTypeCode(type)
            if (code != -1) {
                // 获取ActivityCode映射的List
                val activityList = observablesByActivity[activityHashCode] ?: SparseArray<Observable<ActivityEvent>>().also { observablesByActivity.put(activityHashCode, it) }
                // One observable is created per activity and event code. Its removeObserver
                // override deletes its own slot after the last observer leaves, and then drops the
                // activity's inner array if that array is now empty.
                val observable = (activityList[code]
                    // 找不到则进行创建
                    ?: object : Observable<ActivityEvent>() {
                        /** 当前事件的对象没有监听了，进行清空操作，如果事件对象都为空了，继续清空对应Activity下的事件索引对象。*/
                        override fun removeObserver(observer: FlowObserver<ActivityEvent, *>) {
                            super.removeObserver(observer)
                            if (getObserverCount() == 0) {
                                activityList.remove(code)
                                if (activityList.size() == 0) {
                                    observablesByActivity.remove(activityHashCode)
                                }
                            }
                        }
                    }.also {
                        // 仅接收新到的事件
                        it.setSticky(false)
                        // The observable is stored before observe runs, so a later subscribe for
                        // the same activity and code reuses this instance.
                        activityList.put(code, it)
                    }) as Observable<T>
                observable.observe(observer)
            }
        }
    }

    /** 取消订阅所属Activity的事件
     *
     * @param observer 需已绑定Activity的观察者
     * */
    fun <T : ActivityEvent> unsubscribe(observer: FlowObserver<T, *>) {
        var activityHashCode = 0
        observer.configure {
            activityHashCode = it.group?.activityHash ?: 0
            it
        }
        if (activityHashCode == 0) {
            throw IllegalArgumentException("You mas set activity in lifecycle.")
        }
        val type = observer.resolveValueType()
        if (type != null) {
            val code = findTypeCode(type)
            if (code != -1) {
                // 根据Activity映射SparseArray，若不存在则进行创建
                if (observablesByActivity[activityHashCode] == null) {
                    // If no inner array exists, an empty one is inserted here, and the size check
                    // further down removes it again.
                    observablesByActivity.put(activityHashCode, SparseArray<Observable<ActivityEvent>>())
                }
                // 获取ActivityCode映射的List
                val activityList = observablesByActivity[activityHashCode]
                if (activityList != null) {
                    // 从List中根据code获取事件封装类，若已没有观察者，则清空该事件的监听管理，同时清空ActivityList
                    val observable = activityList[code] as? Observable<T>
                    if (observable != null) {
                        // For observables created by subscribe, this call already runs the pruning
                        // override, so the checks that follow either find the entries already gone
                        // or remove them.
                        observable.removeObserver(observer)
                        if (observable.getObserverCount() == 0) {
                            activityList.remove(code)
                        }
                    }
                    if (activityList.size() == 0) {
                        observablesByActivity.remove(activityHashCode)
                    }
                }
            }
        }
    }

    /** 向指定Activity的对应事件的观察者分发事件
     * @param activity 用于获取identityHashCode以定位分组
     * @param data 此次事件的封装类的实例
     * */
    fun <T : ActivityEvent> dispatchEvent(activity: BaseSplashActivity, data: T) {
        // The identity hash used here must equal the group's activityHash given at subscribe time.
        // If nothing is registered for this activity or this code, the event is dropped.
        val activityCode = System.identityHashCode(activity)
        val observable = observablesByActivity[activityCode]?.get(data.code)
        observable?.notifyObservers(data)
    }
}
