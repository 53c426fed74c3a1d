/*
 * Fetches an image over HTTP under URL, address, redirect and size limits, then decodes it with
 * ImageIO into an opaque RGB image. download parses the URL and hands it to request, which
 * validates every hop and follows redirects itself; the body is then read up to the byte cap and
 * passed to decode. decode tries each matching ImageIO reader in turn, subsampling large sources
 * toward the target size, and returns the first success with its original dimensions. Failures
 * surface as ImageDownloadException with a user-facing message.
 */
package me.rique.ruinedimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageDownloader {
    private final PluginSettings settings;
    private final HttpClient client;

    public ImageDownloader(PluginSettings settings) {
        this.settings = settings;
        // Automatic redirects are disabled so request can count hops and rerun validateUri,
        // including the private-address check, on every redirect target.
        this.client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(settings.connectTimeoutMillis()))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    public DownloadedImage download(String rawUrl, int targetWidth, int targetHeight) throws ImageDownloadException {
        // Target dimensions must be 1 to 4096 inclusive; the lower bound also keeps
        // sourceSubsampling from dividing by zero.
        if (targetWidth < 1 || targetHeight < 1 || targetWidth > 4096 || targetHeight > 4096) {
            throw new ImageDownloadException("That image size is outside the safe rendering limit.");
        }

        URI uri = parseUri(rawUrl);
        HttpResponse<InputStream> response = request(uri, 0);
        // A missing content-type becomes an empty string, which unsupportedMessage treats as no
        // hint.
        String contentType = response.headers().firstValue("content-type").orElse("");
        byte[] bytes = readBounded(response.body(), settings.maxDownloadBytes());
        return decode(bytes, contentType, targetWidth, targetHeight);
    }

    private HttpResponse<InputStream> request(URI uri, int redirects) throws ImageDownloadException {
        validateUri(uri);
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofMillis(settings.readTimeoutMillis()))
            .header("User-Agent", settings.userAgent())
            .header("Accept", "image/png,image/jpeg,image/jfif,image/gif,image/bmp,image/webp,image/tiff,image/*;q=0.8,*/*;q=0.2")
            .GET()
            .build();

        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            // redirects counts hops already taken, so with maxRedirects 3 the fourth redirect
            // response fails. The body is closed before following or failing so no abandoned
            // response stays open.
            if (isRedirect(status)) {
                if (redirects >= settings.maxRedirects()) {
                    closeQuietly(response.body());
                    throw new ImageDownloadException("Too many redirects.");
                }
                Optional<String> location = response.headers().firstValue("location");
                closeQuietly(response.body());
                if (location.isEmpty()) {
                    throw new ImageDownloadException("The image URL redirected without a location.");
                }
                // A relative location is resolved against the URI that produced it.
                URI next = uri.resolve(location.get());
                return request(next, redirects + 1);
            }

            if (status < 200 || status >= 300) {
                closeQuietly(response.body());
                throw new ImageDownloadException("The image server returned HTTP " + status + ".");
            }

            // Early rejection from the declared length; an unparseable header is ignored because
            // readBounded still caps the bytes actually read.
            Optional<String> contentLength = response.headers().firstValue("content-length");
            if (contentLength.isPresent()) {
                try {
                    long length = Long.parseLong(contentLength.get());
                    if (length > settings.maxDownloadBytes()) {
                        closeQuietly(response.body());
                        throw new ImageDownloadException("That file is too large.");
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return response;
        } catch (IOException exception) {
            throw new ImageDownloadException("Could not download that image.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new ImageDownloadException("The image download was interrupted.", exception);
        } catch (IllegalArgumentException exception) {
            throw new ImageDownloadException("That URL is not valid.", exception);
        }
    }

    DownloadedImage decode(byte[] bytes, String contentType, int targetWidth, int targetHeight) throws ImageDownloadException {
        if (bytes.length == 0) {
            throw new ImageDownloadException("The image server returned an empty file.");
        }

        // A null stream means ImageIO found no stream provider for the bytes, reported like an
        // unsupported format.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) {
                throw new ImageDownloadException(unsupportedMessage(contentType));
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new ImageDownloadException(unsupportedMessage(contentType));
            }

            // Readers are collected up front so a later one can be tried after an earlier one
            // fails.
            List<ImageReader> readerList = new ArrayList<>();
            readers.forEachRemaining(readerList::add);
            Exception lastFailure = null;

            for (ImageReader reader : readerList) {
                try {
                    // Rewinds the shared stream, since a previous reader may have consumed part of
                    // it.
                    input.seek(0);
                    reader.setInput(input, true, true);
                    int width = reader.getWidth(0);
                    int height = reader.getHeight(0);
                    // The product is computed as long so huge headers, for example 50000 by 50000,
                    // do not overflow int before the limit check.
                    long pixels = (long) width * height;
                    if (width <= 0 || height <= 0 || pixels > settings.maxSourcePixels()) {
                        throw new ImageDownloadException("That image is too large.");
                    }

                    ImageReadParam readParam = reader.getDefaultReadParam();
                    int subsampling = sourceSubsampling(width, height, targetWidth, targetHeight);
                    if (subsampling > 1) {
                        readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
                    }

                    // A null image moves on to the next reader; caught exceptions are kept so the
                    // final error carries the last cause.
                    BufferedImage decoded = reader.read(0, readParam);
                    if (decoded == null) {
                        continue;
                    }
                    return new DownloadedImage(flatten(decoded, settings.backgroundColor()), width, height, contentType);
                } catch (IOException | RuntimeException exception) {
                    lastFailure = exception;
                } finally {
                    // Each reader is disposed whether it succeeded or not, including when the try
                    // returns.
                    reader.dispose();
                }
            }

            // Reached when every reader returned null or threw.
            throw new ImageDownloadException("That image format was recognized, but it could not be decoded.", lastFailure);
        } catch (IOException exception) {
            throw new ImageDownloadException("That image could not be decoded.", exception);
        }
    }

    private String unsupportedMessage(String contentType) {
        String suffix = contentType == null || contentType.isBlank() ? "" : " Server sent: " + contentType + '.';
        return "That image format is not supported." + suffix + " Supported formats are PNG, JPG/JPEG/JFIF, GIF, BMP, WebP, and TIFF.";
    }

    private URI parseUri(String rawUrl) throws ImageDownloadException {
        // Null, empty and blank input are rejected first; the length limit applies to the trimmed
        // text.
        if (rawUrl == null || rawUrl.isBlank()) {
            throw new ImageDownloadException("Enter an image URL.");
        }

        String trimmed = rawUrl.trim();
        if (trimmed.length() > settings.maxUrlLength()) {
            throw new ImageDownloadException("That URL is too long.");
        }

        try {
            return new URI(trimmed);
        } catch (URISyntaxException exception) {
            throw new ImageDownloadException("That URL is not valid.", exception);
        }
    }

    private void validateUri(URI uri) throws ImageDownloadException {
        // Scheme matching is case-insensitive; https is accepted, http only when allowHttp is set,
        // and a missing scheme fails both.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean httpAllowed = settings.allowHttp() && scheme.equals("http");
        if (!scheme.equals("https") && !httpAllowed) {
            throw new ImageDownloadException(settings.allowHttp()
                ? "Only http and https image URLs are allowed."
                : "Only https image URLs are allowed.");
        }
        if (uri.getUserInfo() != null) {
            throw new ImageDownloadException("URLs with usernames or passwords are not allowed.");
        }

        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new ImageDownloadException("That URL must have a host.");
        }

        // With allowPrivateAddresses set, no DNS lookup happens here.
        if (settings.allowPrivateAddresses()) {
            return;
        }
        assertPublicHost(host);
    }

    private void assertPublicHost(String host) throws ImageDownloadException {
        try {
            // Every resolved address must pass, so one blocked address rejects the whole host; a
            // failed lookup is an error too.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                if (isBlockedAddress(address)) {
                    throw new ImageDownloadException("That URL resolves to a private or local address.");
                }
            }
        } catch (IOException exception) {
            throw new ImageDownloadException("Could not resolve that image host.", exception);
        }
    }

    static boolean isBlockedAddress(InetAddress address) {
        // JDK address classifications are checked first, then explicit byte-prefix checks.
        if (address.isAnyLocalAddress()
            || address.isLoopbackAddress()
            || address.isLinkLocalAddress()
            || address.isSiteLocalAddress()
            || address.isMulticastAddress()) {
            return true;
        }

        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            // Masking with 0xFF undoes Java's signed bytes; for example first bytes 100 and 64
            // match the 100 with 64 to 127 range and are blocked.
            int first = bytes[0] & 0xFF;
            int second = bytes[1] & 0xFF;
            return first == 0
                || first == 10
                || first == 127
                || (first == 100 && second >= 64 && second <= 127)
                || (first == 169 && second == 254)
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 0)
                || (first == 192 && second == 168)
                || (first == 198 && (second == 18 || second == 19))
                || (first == 192 && second == 0 && (bytes[2] & 0xFF) == 2)
                || (first == 198 && second == 51 && (bytes[2] & 0xFF) == 100)
                || (first == 203 && second == 0 && (bytes[2] & 0xFF) == 113)
                || first >= 224;
        }

        if (bytes.length == 16) {
            int first = bytes[0] & 0xFF;
            int second = bytes[1] & 0xFF;
            // A first byte of 0xFC or 0xFD, or 0xFE followed by a second byte from 0x80 to 0xBF,
            // is blocked.
            return (first & 0xFE) == 0xFC || (first == 0xFE && (second & 0xC0) == 0x80);
        }
        // Any other address length is treated as blocked.
        return true;
    }

    private byte[] readBounded(InputStream input, int maxBytes) throws ImageDownloadException {
        // try-with-resources closes the response body on every path; the initial buffer is capped
        // at 64 KiB so a large limit does not preallocate a large array.
        try (InputStream body = input; ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 65_536))) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = body.read(buffer)) != -1) {
                total += read;
                // Checked before writing, so a body of exactly maxBytes passes and one more byte
                // fails.
                if (total > maxBytes) {
                    throw new ImageDownloadException("That file is too large.");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (IOException exception) {
            throw new ImageDownloadException("Could not read the image download.", exception);
        }
    }

    private BufferedImage flatten(BufferedImage source, Color background) {
        // TYPE_INT_RGB has no alpha, so painting the background first makes transparent source
        // pixels come out as the configured background color.
        BufferedImage flattened = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = flattened.createGraphics();
        try {
            graphics.setColor(background);
            graphics.fillRect(0, 0, flattened.getWidth(), flattened.getHeight());
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return flattened;
    }

    private int sourceSubsampling(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        // The smaller whole-number ratio keeps both decoded sides at least the target. Example:
        // 4000 by 3000 toward 128 by 128 gives 31 and 23, so every 23rd pixel is read, about 174
        // by 131.
        int horizontal = Math.max(1, sourceWidth / targetWidth);
        int vertical = Math.max(1, sourceHeight / targetHeight);
        return Math.max(1, Math.min(horizontal, vertical));
    }

    /**
     * Any other 3xx status falls through to the non-2xx error in request.
     */
    private boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }
}
