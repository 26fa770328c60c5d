package psdi.webclient.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.util.MXException;
import psdi.webclient.system.controller.RequestManager;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The front of the UI: every request is handed to the RequestManager, which authenticates it and
 * runs it in the user's UI session. The login page (webclient.loginpage, "login" beside this
 * servlet) is a plain form whose stamp the RequestManager checks before it signs the user in.
 */
public class UIServlet extends HttpServlet
{
	private RequestManager requestManager = new RequestManager();

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Only /login below the servlet is served here. Every other path, the login form's post
		// included, goes to the RequestManager.
		if ("/login".equals(request.getPathInfo()))
		{
			loginPage(request, response);
			return;
		}
		requestManager.manageRequest(request, response);
	}

	private void loginPage(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		// A new random stamp is made each time the form is shown. It is kept in the session as
		// allowlogin and posted back as loginstamp, so only the latest form's stamp matches.
		String stamp = UUID.randomUUID().toString();
		session.setAttribute("allowlogin", stamp);
		Object message = session.getAttribute("signoutmessage");
		// Each message is shown only once, as it is removed when read.
		session.removeAttribute("signoutmessage");
		Object error = session.getAttribute("loginexception");
		session.removeAttribute("loginexception");
		// A login error's message replaces the sign-out message.
		if (error instanceof MXException)
		{
			message = ((MXException) error).getMessage();
		}
		response.setContentType("text/html;charset=UTF-8");
		// no-store keeps the page and its stamp out of caches.
		response.setHeader("Cache-Control", "no-store");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Sign in</title></head><body>");
		if (message != null)
		{
			out.println("<p class=\"message\">" + WebClientRuntime.makesafevalue(message.toString()) + "</p>");
		}
		out.println("<form method=\"post\" action=\"./\"><input type=\"hidden\" name=\"login\" value=\"jsp\">"
				+ "<input type=\"hidden\" name=\"loginstamp\" value=\"" + stamp + "\">"
				+ "<label>User name <input name=\"username\"></label> <label>Password <input type=\"password\" name=\"password\"></label>"
				+ " <button type=\"submit\">Sign in</button></form></body></html>");
	}
}
