// Marks a home that the app has finished loading, for campaign scripts that wait on it.
document.documentElement.setAttribute('data-tm-campaign-compat', '1');
