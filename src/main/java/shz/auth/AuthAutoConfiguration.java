/*
 * Spring configuration that is active only when an AbstractApiFilter bean exists. It registers a
 * VisitListener, a VisitFilter and that API filter, with both filters covering every URL.
 * VisitFilter's order is Integer.MIN_VALUE and the API filter's default is MIN_VALUE + 10, so
 * VisitFilter wraps the API filter and turns the failures it throws into JSON responses.
 */
package shz.auth;

import javax.servlet.DispatcherType;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import shz.api.server.ApiDetail;
import shz.api.server.entity.SysApi;
import shz.auth.filter.AbstractApiFilter;
import shz.auth.filter.VisitFilter;
import shz.auth.listener.VisitListener;
import shz.core.Help;

/**
 * 注册访问监听器、访问过滤器及api过滤器
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(AbstractApiFilter.class)
class AuthAutoConfiguration {

    /**
     * Created only when the application defines no VisitListener of its own; either way, the
     * registration bean below receives the instance.
     */
    @Bean
    @ConditionalOnMissingBean(VisitListener.class)
    VisitListener visitListener() {
        return new VisitListener();
    }

    @Bean
    ServletListenerRegistrationBean<VisitListener> visitListenerRegistrationBean(VisitListener visitListener) {
        ServletListenerRegistrationBean<VisitListener> slrb = new ServletListenerRegistrationBean<>();
        // The lowest possible order puts this listener ahead of other ordered listener
        // registrations.
        slrb.setOrder(Integer.MIN_VALUE);
        slrb.setListener(visitListener);
        return slrb;
    }

    @Bean
    @ConditionalOnMissingBean(VisitFilter.class)
    VisitFilter visitFilter() {
        return new VisitFilter();
    }

    @Bean
    FilterRegistrationBean<VisitFilter> visitFilterRegistrationBean(VisitFilter visitFilter) {
        FilterRegistrationBean<VisitFilter> frb = new FilterRegistrationBean<>();
        frb.setOrder(visitFilter.order());
        frb.setFilter(visitFilter);
        // The filter name is the class simple name passed through Help.pojo.
        frb.setName(Help.pojo(visitFilter.getClass().getSimpleName()));
        frb.addUrlPatterns("/*");
        // REQUEST dispatch only, so forwards, includes and error dispatches do not run the filter
        // again.
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        return frb;
    }

    @Bean
    <T extends SysApi, D extends ApiDetail>
    FilterRegistrationBean<AbstractApiFilter<T, D>> apiFilterRegistrationBean(AbstractApiFilter<T, D> apiFilter) {
        FilterRegistrationBean<AbstractApiFilter<T, D>> frb = new FilterRegistrationBean<>();
        frb.setOrder(apiFilter.order());
        frb.setFilter(apiFilter);
        frb.setName(Help.pojo(apiFilter.getClass().getSimpleName()));
        frb.addUrlPatterns("/*");
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        return frb;
    }
}
