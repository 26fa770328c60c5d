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
 * The front of the web UI: "login" shows the login form (with the one-time stamp the request
 * manager checks); every other request goes to the request manager, which logs in, finds the UI
 * session, handles the request's event and writes the page.
 */
public class UIServlet extends HttpServlet
{
	private RequestManager requestManager = new RequestManager();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
		if ("/login".equals(request.getPathInfo()))
		{
			login(request, response);
			return;
		}
		requestManager.manageRequest(request, response);
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession();
		String stamp = UUID.randomUUID().toString();
		session.setAttribute("allowlogin", stamp);
		Object message = session.getAttribute("signoutmessage");
		Object error = session.getAttribute("loginexception");
		session.removeAttribute("signoutmessage");
		session.removeAttribute("loginexception");
		if (error instanceof MXException)
		{
			message = ((MXException) error).getMessage();
		}
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Login</title></head><body>");
		if (message != null)
		{
			out.println("<p class=\"message\">" + WebClientRuntime.makesafevalue(message.toString()) + "</p>");
		}
		out.println("<form method=\"post\" action=\"./\"><input type=\"hidden\" name=\"login\" value=\"jsp\">"
				+ "<input type=\"hidden\" name=\"loginstamp\" value=\"" + stamp + "\">"
				+ "<label>User name <input name=\"username\"></label> <label>Password <input type=\"password\" name=\"password\"></label>"
				+ " <input type=\"submit\" value=\"Sign in\"></form></body></html>");
	}
}
