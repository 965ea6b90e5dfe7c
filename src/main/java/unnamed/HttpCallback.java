package unnamed;

import java.lang.reflect.Type;

/**
 * Answer of one HttpClient call, always on the main thread. getType names the whole envelope,
 * e.g. BaseModel&lt;UploadBean&gt;, so the body can be parsed into it.
 */
public abstract class HttpCallback<T> {

    public abstract Type getType();

    public abstract void onSuccess(T data);

    public abstract void onFail(String code, String message);
}
