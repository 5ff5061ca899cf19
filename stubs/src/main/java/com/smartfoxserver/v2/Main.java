// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import welvedor.bluebox.v3.BlueBox;
import welvedor.bluebox.v3.SessionFilter;
import welvedor.upload.HttpUploadManager;

/**
 * Serves the servlets in Jetty, as the host does; the port is the system property http.port.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		start(Integer.getInteger("http.port", 8080)).join();
	}

	/**
	 * Starts Jetty on the port, 0 for a free one.
	 */
	public static Server start(int port) throws Exception
	{
		Server server = new Server(port);
		SmartFoxServer.getInstance().setHttpServer(server);

		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");

		// A suspended poll is dispatched again through the filter when resumed or timed out
		context.addFilter(SessionFilter.class, "/BlueBox/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC)).setAsyncSupported(true);
		context.addServlet(BlueBox.class, "/BlueBox/BlueBox.do").setAsyncSupported(true);

		ServletHolder upload = context.addServlet(HttpUploadManager.class, HttpUploadManager.class.getAnnotation(WebServlet.class).value()[0]);
		upload.getRegistration().setMultipartConfig(new MultipartConfigElement(HttpUploadManager.class.getAnnotation(MultipartConfig.class)));

		server.setHandler(context);
		server.start();
		return server;
	}
}
