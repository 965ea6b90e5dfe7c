package cn.lorlavel.wzlibrary.model;

/**
 * The API server's response envelope. code "200" means success and data holds the payload;
 * any other code comes with a message ("1099": the token was refused).
 */
public class BaseModel<T> {
    public String code;
    public String message;
    public T data;
}
