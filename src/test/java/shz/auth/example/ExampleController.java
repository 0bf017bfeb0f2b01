/*
 * Example REST endpoints for the auth library. Login checks credentials against
 * ExampleApplication's user map, adds the userid to its LOGGED_IN set and returns a token from the
 * injected JwtService. The other endpoints return the visit detail, greet with VisitHelp's
 * username, echo the body or return fixed strings.
 */
package shz.auth.example;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import shz.auth.VisitDetail;
import shz.auth.util.ServletHelp;
import shz.auth.util.TokenHelp;
import shz.auth.util.VisitHelp;
import shz.core.msg.ClientFailure;

@RestController
public class ExampleController {
    private final ExampleApplication.JwtService jwtService;

    public ExampleController(ExampleApplication.JwtService jwtService) {
        this.jwtService = jwtService;
    }

    @PostMapping("/login")
    public String login(String username, String password) {
        ExampleApplication.User user = ExampleApplication.USERS.get(username);
        // The check must run before user.userid is read, since an unknown username leaves user
        // null.
        ClientFailure.UNAUTHORIZED.requireNon(user == null || !user.password.equals(password));
        ExampleApplication.LOGGED_IN.add(user.userid);
        VisitDetail detail = VisitHelp.getDetail();
        // The signed data ties the token to the caller's IP, browser, browser version and OS as
        // read from the visit detail.
        return jwtService.create(user.userid, username,
                TokenHelp.signData(detail.getIp(), detail.getBrowser(), detail.getBrowserVersion(), detail.getOs()));
    }

    @GetMapping("/visit")
    public VisitDetail visit() {
        return VisitHelp.getDetail();
    }

    @GetMapping("/hello")
    public String hello() {
        return "你好," + VisitHelp.getUsername();
    }

    @GetMapping("/admin")
    public String admin() {
        return "管理员," + VisitHelp.getUsername();
    }

    @PostMapping("/echo")
    public List<String> echo(HttpServletRequest request, @RequestBody String body) {
        // Returns the body as read by ServletHelp and as bound by Spring, so the two reads can be
        // compared.
        return Arrays.asList(ServletHelp.getBody(request), body);
    }

    @GetMapping("/ping")
    public String ping() {
        return "pong";
    }

    @GetMapping("/off")
    public String off() {
        return "off";
    }
}
