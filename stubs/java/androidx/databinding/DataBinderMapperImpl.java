// Stand-in for the androidx.databinding.DataBinderMapperImpl the data-binding compiler generates in
// every app (not served): merges the app module's mapper, which lists the library mappers it depends on.
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
    /** The app module's generated mapper first; the library mapper stands in while the app module is not built. */
    private static final String[] MAPPERS = {
            "com.calmeto.main.start.DownloadBinderMapper",
            "org.pridevex.libretorrent.DataBinderMapperImpl",
    };

    DataBinderMapperImpl() {
        for (String name : MAPPERS) {
            try {
                addMapper((DataBinderMapper) Class.forName(name).newInstance());
                return;
            } catch (ReflectiveOperationException | LinkageError e) {
                // not in this build: try the next one
            }
        }
    }
}
