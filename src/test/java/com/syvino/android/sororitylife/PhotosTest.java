/*
 * Checks the photo bridge calls. getPhotos and sendPhotoToServer start a chooser for image
 * content, which the test answers with a content URI served by the Gallery provider. The app then
 * scales the image and either saves it as a JPEG in the private syvino_photos folder, passing its
 * file name to the page, or posts it as multipart form data to a local HttpServer. setUp writes a
 * 200x100 red PNG to the cache folder and points picked at it, and a test may repoint picked
 * before calling pickImage. getPhotoUri and removePhotos work on the saved files in that same
 * folder.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/** The gallery: content://picked/<path> answers its DATA column with <path>, when that file exists. */
	public static class Gallery extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor has only the DATA column; a missing file gives an empty cursor, which the
			// app reports as picked image not found.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (new File(uri.getPath()).exists()) {
				c.addRow(new Object[] { uri.getPath() });
			}
			return c;
		}
	}

	JSShell shell;
	JSShell.Bridge page;
	/**
	 * Content URI whose path is the image's absolute file path, so Gallery can map it back to the
	 * file.
	 */
	Uri picked;
	File folder;
	HttpServer server;
	/**
	 * Body and Content-Type of the last upload, set by the server's handler.
	 */
	byte[] posted;
	String postedType;

	@Before
	public void setUp() throws Exception {
		// Registered under the picked authority, which matches the URIs built below.
		Robolectric.setupContentProvider(Gallery.class, "picked");
		shell = Launch.shell();
		page = Launch.bridge(shell);
		// The folder the app saves photos in; getDir creates it if it is absent.
		folder = shell.getDir("syvino_photos", Context.MODE_PRIVATE);
		File image = new File(shell.getCacheDir(), "camera.png");
		Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(image);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		picked = Uri.parse("content://picked" + image.getAbsolutePath());
	}

	@After
	public void tearDown() {
		if (server != null) {
			// Zero delay stops the server at once, so the next test can start its own.
			server.stop(0);
		}
	}

	void pickImage(int requestCode) {
		ShadowActivity.IntentForResult request = shadowOf(shell).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		Intent getContent = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("image/*", getContent.getType());
		// Answers the chooser with picked as the result data, as a gallery app would.
		shadowOf(shell).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void aPickedImageIsSavedScaledAsJpegAndTheUriOfItsReference() throws Exception {
		page.getPhotos(false, 100, 80);
		pickImage(photos.IMAGE_PICKER_REQUEST);
		String url = Launch.lastUrl(shell);
		// Saved names are moblPhoto_ followed by digits and .jpg; the quoted name is the reference
		// used below.
		assertTrue(url, url.matches("javascript:SHELL\\.CMDQUEUE\\.nativeCallback\\('moblPhoto_\\d+\\.jpg',null\\)"));
		String ref = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
		File saved = new File(folder, ref);
		assertScaledJpeg(Files.readAllBytes(saved.toPath()));

		page.getPhotoUri(ref);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('" + Uri.fromFile(saved) + "','')", Launch.lastUrl(shell));
		// A reference that resolves outside the photo folder gets an error instead of a URI.
		page.getPhotoUri("../shared_prefs");
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('','Photo error in getPhotoUri() with photoRef:../shared_prefs"
				+ " Error: photo reference outside photo folder')", Launch.lastUrl(shell));
	}

	@Test
	public void removesASetAllButASetAndAll() throws Exception {
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg", "d.jpg" }) {
			new File(folder, name).createNewFile();
		}
		// Three cases: a named set with true removes those files, d.jpg with false removes every
		// file but d.jpg, and an empty list with true removes all files.
		page.removePhotos("a.jpg,b.jpg", true);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('')", Launch.lastUrl(shell));
		assertEquals(Arrays.asList("c.jpg", "d.jpg"), sorted(folder.list()));
		page.removePhotos("d.jpg", false);
		assertEquals(Arrays.asList("d.jpg"), sorted(folder.list()));
		page.removePhotos("", true);
		assertEquals(0, folder.list().length);
	}

	@Test
	public void aPickTheGalleryHasNoImageForIsAnErrorAndSoIsOneThatIsNoImage() throws Exception {
		// This file was never written, so Gallery answers with no row.
		picked = Uri.parse("content://picked" + new File(shell.getCacheDir(), "gone.png").getAbsolutePath());
		page.getPhotos(false, 100, 100);
		pickImage(photos.IMAGE_PICKER_REQUEST);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('', 'picked image not found')", Launch.lastUrl(shell));
		page.sendPhotoToServer(100, 100, "http://localhost:8089/upload");
		pickImage(photos.SERVER_IMAGE_PICKER_REQUEST);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('picked image not found')", Launch.lastUrl(shell));

		File text = new File(shell.getCacheDir(), "notes.png");
		// A .png name whose bytes are not an image: saving fails, and nothing is left in the
		// folder.
		Files.write(text.toPath(), "no image".getBytes());
		picked = Uri.parse("content://picked" + text.getAbsolutePath());
		page.getPhotos(false, 100, 100);
		pickImage(photos.IMAGE_PICKER_REQUEST);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('', 'failed to save image')", Launch.lastUrl(shell));
		assertEquals(0, folder.list().length);
	}

	static java.util.List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	void startServer(final int status) throws Exception {
		// Port 0 takes a free port, which uploadUrl() reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/upload", ex -> {
			postedType = ex.getRequestHeaders().getFirst("Content-Type");
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			posted = body.toByteArray();
			// Declares a 2-byte body for the ok reply, sent with the status the test chose.
			ex.sendResponseHeaders(status, 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
	}

	String uploadUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/upload";
	}

	@Test
	public void uploadPostsTheScaledImageAsMultipartFile() throws Exception {
		startServer(200);
		// Limits of 100 and 60 still give 100x50, since halving the 200x100 image fits both
		// bounds.
		page.sendPhotoToServer(100, 60, uploadUrl());
		pickImage(photos.SERVER_IMAGE_PICKER_REQUEST);
		// awaitUrl polls because the callback comes only once the post has completed.
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback(null)", Launch.awaitUrl(shell, "javascript:"));
		// The body must be a single part named file, with filename avatar.jpg, followed by the
		// closing boundary.
		assertEquals("multipart/form-data;boundary=*****", postedType);
		String text = new String(posted, StandardCharsets.ISO_8859_1);
		String head = "--*****\r\nContent-Disposition: form-data; name=\"file\";filename=\"avatar.jpg\"\r\n\r\n";
		assertTrue(text.startsWith(head));
		assertTrue(text.endsWith("\r\n--*****--\r\n"));
		// Strips the part header and the closing boundary, leaving only the JPEG bytes.
		assertScaledJpeg(Arrays.copyOfRange(posted, head.length(), posted.length - "\r\n--*****--\r\n".length()));
	}

	/** The 200x100 picked image, scaled to a width of 100 keeping its aspect: a 100x50 JPEG. */
	static void assertScaledJpeg(byte[] jpeg) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only the header, so the size and MIME type come without decoding any pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
		assertEquals("image/jpeg", bounds.outMimeType);
		assertEquals(100, bounds.outWidth);
		assertEquals(50, bounds.outHeight);
	}

	@Test
	public void aFailingServerGivesFailedToPost() throws Exception {
		startServer(500);
		page.sendPhotoToServer(100, 100, uploadUrl());
		pickImage(photos.SERVER_IMAGE_PICKER_REQUEST);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('failed to post')", Launch.awaitUrl(shell, "javascript:"));
		// The server reads the whole body before answering 500, so the app did send data and still
		// reports failed to post.
		assertFalse(posted.length == 0);
	}
}
