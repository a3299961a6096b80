package jp.co.weltalin.diwali.pf.msn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Test helper: installs the sample aws_s3_credentials.properties where ApplicationProperties reads it (when none
 * is there) and starts, once per JVM, an embedded S3Proxy on its s3.endpoint serving the shipped bucket in s3/.
 */
final class LocalS3 {
	private static final File CREDENTIALS = new File("/root/.aws_credentials/aws_s3_credentials.properties");
	private static S3Proxy proxy;

	static synchronized void start() throws Exception {
		if (proxy != null) {
			return;
		}
		if (!CREDENTIALS.exists()) {
			CREDENTIALS.getParentFile().mkdirs();
			Files.copy(new File("aws_s3_credentials.properties").toPath(), CREDENTIALS.toPath());
		}
		Properties credentials = new Properties();
		try (InputStream in = new FileInputStream(CREDENTIALS)) {
			credentials.load(in);
		}
		Properties overrides = new Properties();
		overrides.setProperty("jclouds.filesystem.basedir", "s3");
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").overrides(overrides).build(BlobStoreContext.class);
		proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.endpoint(URI.create(credentials.getProperty("s3.endpoint"))).build();
		proxy.start();
	}
}
