/*
 * Maps a local file URI back to the URL it was downloaded from, as one step of a ChainHandle flow.
 * The URI path is split into parent folder and file name, and these are matched against the
 * parentFolder and title columns of the download records, taking at most one. A missing file,
 * empty parent or name, or a record without a URL cancels the flow.
 */
package com.syrenor.spn.home

import android.net.Uri
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.DownloadItemDataDao
import com.sysatro.chain.ChainHandle
import java.io.File

internal object DownloadPathResolver : (ChainHandle<String>, String) -> String {
    override fun invoke(flow: ChainHandle<String>, param: String): String {
        return resolveDownloadUrl(flow, param)
    }

    fun resolveDownloadUrl(flow: ChainHandle<String>, param: String): String {
        val uri = Uri.parse(param)
        val pathValue = uri.path
        val source = File(pathValue)
        if (!source.exists() || source.parent.isNullOrEmpty() || source.name.isNullOrEmpty()) {
            flow.cancel()
            return ""
        }

        val record = DaoProvider.instance
            .secondaryDaoSession
            .downloadItemDao
            .queryBuilder()
            .where(DownloadItemDataDao.Properties.instance.parentFolderProperty.eq(source.parent))
            .where(DownloadItemDataDao.Properties.instance.titleProperty.eq(source.name))
            .limit(1)
            .unique()

        val resolvedUrl = record?.url
        // A found record with an empty url also cancels, and an empty string is still returned.
        if (resolvedUrl.isNullOrEmpty()) {
            flow.cancel()
        }
        return record?.url.orEmpty()
    }
}
