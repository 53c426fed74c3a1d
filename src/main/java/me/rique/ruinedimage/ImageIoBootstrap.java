/*
 * Registers ImageIO plugins bundled with this plugin at startup and removes them on shutdown, with
 * a static flag making repeated load or unload calls no-ops. load scans for providers with the
 * plugin's class loader as the thread context loader, and unload deregisters every reader, writer,
 * transcoder and stream provider whose class came from that same loader. Both methods are
 * synchronized on the class, so calls from different threads cannot interleave.
 */
package me.rique.ruinedimage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.spi.ImageOutputStreamSpi;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageTranscoderSpi;
import javax.imageio.spi.ImageWriterSpi;

public final class ImageIoBootstrap {
    private static boolean loaded;

    private ImageIoBootstrap() {
    }

    public static synchronized void load(Logger logger) {
        if (loaded) {
            return;
        }

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // scanForPlugins finds providers through the context class loader, so it is swapped to the
        // plugin's loader and restored in finally even if scanning throws.
        Thread.currentThread().setContextClassLoader(ImageIoBootstrap.class.getClassLoader());
        try {
            // Turns off ImageIO's disk cache so streams buffer in memory instead of temporary
            // files.
            ImageIO.setUseCache(false);
            ImageIO.scanForPlugins();
            loaded = true;
            logger.info("Image readers ready: " + readableFormats());
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    public static synchronized void unload(Logger logger) {
        if (!loaded) {
            return;
        }

        IIORegistry registry = IIORegistry.getDefaultInstance();
        ClassLoader pluginClassLoader = ImageIoBootstrap.class.getClassLoader();
        int removed = 0;
        removed += deregister(registry, ImageReaderSpi.class, pluginClassLoader);
        removed += deregister(registry, ImageWriterSpi.class, pluginClassLoader);
        removed += deregister(registry, ImageTranscoderSpi.class, pluginClassLoader);
        removed += deregister(registry, ImageInputStreamSpi.class, pluginClassLoader);
        removed += deregister(registry, ImageOutputStreamSpi.class, pluginClassLoader);
        loaded = false;

        if (removed > 0) {
            logger.info("Unregistered " + removed + " ImageIO provider(s).");
        }
    }

    private static <T> int deregister(IIORegistry registry, Class<T> category, ClassLoader pluginClassLoader) {
        Iterator<T> providers = registry.getServiceProviders(category, true);
        // Providers are collected before deregistering so the registry is not modified while its
        // iterator is in use; providers from other class loaders stay registered.
        List<T> ownedProviders = new ArrayList<>();
        while (providers.hasNext()) {
            T provider = providers.next();
            if (provider.getClass().getClassLoader() == pluginClassLoader) {
                ownedProviders.add(provider);
            }
        }
        for (T provider : ownedProviders) {
            registry.deregisterServiceProvider(provider, category);
        }
        return ownedProviders.size();
    }

    private static String readableFormats() {
        return Arrays.stream(ImageIO.getReaderFormatNames())
            .map(value -> value.toLowerCase(Locale.ROOT))
            .distinct()
            .sorted()
            .collect(Collectors.joining(", "));
    }
}
