package qoo.qiyigoo.tools.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qoo.qiyigoo.tools.FileUtils;

/**
 * <p>类描述: 可以从服务器异步获取图片的类，可判断是否有缓存，自带SoftReference判断用户已经下载过的图片，能有效减少内存溢出 (OOM)</p>
 */
public class AsyncImageLoader {

    // SoftReference is a mechanism provided by the Java language to make it difficult to have
    // memory leaks
    // Synchronized, as the download threads write it while the UI thread reads it.
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());// 建立缓存
    private FileUtils imageFile;
    private Map<String, List<ImageCallback>> waitingCallbacks;// 放置正在加载图片的URL，及等待它的回调
    private String imageDir;

    /**
     * 构造器
     */
    public AsyncImageLoader() {
        imageFile = new FileUtils();
        waitingCallbacks = new HashMap<String, List<ImageCallback>>();
    }

    /**
     * 构造器
     * 
     * @param ImageDir 本地SD卡图片缓存路径
     */
    public AsyncImageLoader(String ImageDir) {
        // Runs the no-arg constructor first so imageFile exists before createSDDir.
        this();
        imageDir = ImageDir;
        imageFile.createSDDir(ImageDir);
    }

    /**
     * <p>从缓存或网络获取图片</p>
     *
     * @param imageUrl 网络图片资源地址
     * @param callback 下载结束后的回调
     * @return 缓存中有图片则直接返回，否则开始下载并返回null
     */
    public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {

        Bitmap bitmap = getImageCache(imageUrl); // 先从缓存中获取Bitmap

        // 如果缓存过就会从缓存中取出图像，
        if (bitmap == null) {
            // The no-arg Handler binds to the calling thread's Looper, so loadBitmap must be
            // called from a Looper thread such as the UI thread; both callbacks and the
            // waitingCallbacks removal run there.
            final Handler handler = new Handler() {// 下载结束后在创建线程上回调的Handler
                @Override
                public void handleMessage(Message msg) {
                    // Removing the URL before the callbacks lets a failure callback call loadBitmap
                    // again and start a fresh download. Every caller that waited is told.
                    for (ImageCallback waiting : waitingCallbacks.remove(imageUrl)) {
                        if (msg.arg1 == 1) {
                            waiting.imageLoadedSuccess((Bitmap) msg.obj, imageUrl);
                        } else if (msg.arg1 == 0) {
                            waiting.imageLoadedFail(imageUrl);
                        }
                    }
                }
            };
            // 没缓存从网络上下载
            if (!waitingCallbacks.containsKey(imageUrl)) {// 防止同一图像在还没下载完，多个线程下载
                waitingCallbacks.put(imageUrl, new ArrayList<ImageCallback>());
                new Thread() {
                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        try {
                            InputStream inStream = new URL(imageUrl).openStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                            inStream.close();
                            if (bitmap != null) {
                                // Cached before the message is sent, so a loadBitmap call made
                                // from the success callback hits the cache.
                                imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));// 缓存
                                msg.arg1 = 1;
                                msg.obj = bitmap;
                            } else
                                msg.arg1 = 0;
                        } catch (Exception e) {
                            msg.arg1 = 0;
                            e.printStackTrace();
                        }
                        msg.sendToTarget();
                    }
                }.start();
            }
            waitingCallbacks.get(imageUrl).add(callback);
            // Null means the result arrives later through the callback.
            return null;
        } else
            return bitmap;
    }

    /**
     * <p>从缓存、本地文件或网络获取图片</p>
     *
     * @param imageName 本地缓存及服务器上的图片文件名，最好定义成不重复的
     * @param imageUrl 网络图片资源地址
     * @param callback 下载结束后的回调
     * @return	如果在缓存或本地文件提取到了图片，直接返回。如果没有下载的图片，那将会把图片下载到本地
     * 			，然后加到缓存和返回图片。如果下载失败或还在下载返回"null"。
     */
    public Bitmap loadBitmap(final String imageName, final String imageUrl, final ImageCallback callback) {

        Bitmap bitmap = getImageCache(imageUrl); // 先从缓存中获取Bitmap
        // 如果缓存过就会从缓存中取出图像
        if (bitmap == null) {
            bitmap = getImageFiel(imageName);// 从SD卡的路径取出图像
            // 如果SD卡有存过图像就会从SD卡中取出图像
            if (bitmap != null) {
                // A file hit is cached under the URL, not the file name, so later calls find it by
                // URL.
                imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));// 添加到缓存中
                return bitmap;
            } else {
                // SD上没有图像就要从网络下载
                final Handler handler = new Handler() {// 下载结束后在创建线程上回调的Handler
                    public void handleMessage(Message msg) {
                        for (ImageCallback waiting : waitingCallbacks.remove(imageUrl)) {
                            if (msg.arg1 == 1) {
                                waiting.imageLoadedSuccess((Bitmap) msg.obj, imageUrl);
                            } else if (msg.arg1 == 0) {
                                waiting.imageLoadedFail(imageUrl);
                            }
                        }
                    }
                };
                if (!waitingCallbacks.containsKey(imageUrl)) {// 防止同一图像在还没下载完，多个线程下载
                    waitingCallbacks.put(imageUrl, new ArrayList<ImageCallback>());
                    new Thread() {
                        public void run() {
                            Message msg = handler.obtainMessage();
                            try {
                                InputStream inStream = new URL(imageUrl).openStream();
                                // 从网络上下载图片，然后写到本机SD卡的默认路径里去
                                imageFile.writeToSDFromInput(imageDir, imageName, inStream);
                                // 再从SD卡里面取出来并加到缓存
                                Bitmap bitmap = getImageFiel(imageName);
                                if (null != bitmap) {
                                    imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                                    msg.arg1 = 1;
                                    msg.obj = bitmap;
                                } else
                                    msg.arg1 = 0;
                            } catch (Exception e) {
                                msg.arg1 = 0;
                                e.printStackTrace();
                            }
                            msg.sendToTarget();
                        }
                    }.start();
                }
                waitingCallbacks.get(imageUrl).add(callback);
                return null;
            }
        } else
            return bitmap;
    }

    /**
     * <p>自定回调接口</p>
     */
    public interface ImageCallback {
        /**
         * <p>获取图片成功后调用的函数</p>
         * 
         * @param bitmap 获取成功后的图片
         * @param imageUrl 图片链接的字符串
         */
        void imageLoadedSuccess(Bitmap bitmap, String imageUrl);

        /**
         * <p>获取图片失败后调用的函数</p>
         * 
         * @param imageUrl 图片链接的字符串
         */
        void imageLoadedFail(String imageUrl);
    }

    private Bitmap getImageCache(String imageUrl) {
        // The key can stay while the soft reference is cleared; this then returns null and the
        // caller downloads again, overwriting the entry.
        if (imageCache.containsKey(imageUrl))
            return imageCache.get(imageUrl).get();
        else
            return null;
    }

    private Bitmap getImageFiel(String imageName) {
        // Directory and name are joined with no separator, so imageDir must end with one, e.g.
        // "img/" + "a.png"; the directory comes only from the one-argument constructor.
        if (imageFile.isFileExist(imageDir + imageName)) {
            return BitmapFactory.decodeFile(imageFile.getSDPATH() + imageDir + imageName);
        }
        return null;
    }

}
