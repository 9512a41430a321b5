package com.syroto;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The framework's APK signature check maps the archive into a DirectByteBuffer, which the host
 * JVM does not let it build; this reads the same bytes with a file channel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object realSource;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
            int size) throws Exception {
        FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        long position = (Long) field("mFilePosition") + offset;
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
        }
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", true, realSource.getClass().getClassLoader())
                .getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field field = realSource.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(realSource);
    }
}
